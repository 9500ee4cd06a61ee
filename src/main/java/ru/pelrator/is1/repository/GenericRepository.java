package ru.pelrator.is1.repository;

import java.util.List;
import java.util.Optional;

/**
 * Generic repository interface providing common data access operations.
 * Follows the Repository pattern to abstract data persistence logic.
 *
 * @param <T>  the entity type
 * @param <ID> the type of the entity's identifier
 */
public interface GenericRepository<T, ID> {

    /**
     * Saves a new entity or updates an existing one.
     *
     * @param entity the entity to save
     * @return the saved entity
     */
    T save(T entity);

    /**
     * Finds an entity by its identifier.
     *
     * @param id the entity identifier
     * @return Optional containing the entity, or empty if not found
     */
    Optional<T> findById(ID id);

    /**
     * Finds all entities.
     *
     * @return list of all entities
     */
    List<T> findAll();

    /**
     * Finds all entities with pagination.
     *
     * @param page the page number (0-indexed)
     * @param size the page size
     * @return list of entities for the requested page
     */
    List<T> findAll(int page, int size);

    /**
     * Deletes an entity.
     *
     * @param entity the entity to delete
     */
    void delete(T entity);

    /**
     * Deletes an entity by its identifier.
     *
     * @param id the entity identifier
     */
    void deleteById(ID id);

    /**
     * Gets the total count of entities.
     *
     * @return the count
     */
    long count();
}
