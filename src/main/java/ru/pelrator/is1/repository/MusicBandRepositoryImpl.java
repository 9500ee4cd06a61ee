package ru.pelrator.is1.repository;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import ru.pelrator.is1.entity.MusicBand;

/**
 * JPA implementation of MusicBandRepository.
 */
@ApplicationScoped
public class MusicBandRepositoryImpl implements MusicBandRepository {

    private static final Logger logger = Logger.getLogger(MusicBandRepositoryImpl.class.getName());

    @PersistenceContext
    private EntityManager em;

    /**
     * Saves a new music band or updates an existing one.
     * If the band has ID 0, it is persisted as new; otherwise, it is merged.
     *
     * @param entity the music band to save
     * @return the saved/merged music band entity
     */
    @Override
    public MusicBand save(MusicBand entity) {
        // An ID of 0 marks a band not yet stored. The flush inserts the row, so the same instance is
        // returned with its generated ID.
        if (entity.getId() == 0) {
            logger.info("Persisting new MusicBand: " + entity.getName());
            em.persist(entity);
            em.flush();
            logger.info("MusicBand persisted with ID: " + entity.getId());
            return entity;
        } else {
            logger.info("Merging existing MusicBand with ID: " + entity.getId());
            // merge copies the state onto a managed instance and returns that one; the argument
            // stays detached, so callers must use the returned object.
            MusicBand merged = em.merge(entity);
            logger.info("MusicBand merged successfully with ID: " + merged.getId());
            return merged;
        }
    }

    /**
     * Finds a music band by its ID.
     *
     * @param id the ID of the music band to find
     * @return Optional containing the music band if found, empty otherwise
     */
    @Override
    public Optional<MusicBand> findById(Long id) {
        logger.fine("Finding MusicBand by ID: " + id);
        MusicBand band = em.find(MusicBand.class, id);
        return Optional.ofNullable(band);
    }

    /**
     * Finds all music bands.
     *
     * @return list of all music bands
     */
    @Override
    public List<MusicBand> findAll() {
        logger.fine("Finding all MusicBands");
        // No ORDER BY, so row order is whatever the database returns.
        return em.createQuery("SELECT mb FROM MusicBand mb", MusicBand.class)
                .getResultList();
    }

    /**
     * Finds all music bands with pagination.
     *
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of music bands for the specified page
     */
    @Override
    public List<MusicBand> findAll(int page, int size) {
        logger.fine("Finding all MusicBands - page: " + page + ", size: " + size);
        // Ordering by id keeps page boundaries stable between calls. Page 2 with size 20 skips 40
        // rows and returns at most 20.
        return em.createQuery("SELECT mb FROM MusicBand mb ORDER BY mb.id", MusicBand.class)
                .setFirstResult(page * size)
                .setMaxResults(size)
                .getResultList();
    }

    /**
     * Deletes a music band entity.
     *
     * @param entity the music band to delete
     */
    @Override
    public void delete(MusicBand entity) {
        logger.info("Deleting MusicBand: " + entity.getName());
        // remove accepts only managed instances and throws IllegalArgumentException for a detached
        // one, so a detached band is merged first.
        if (em.contains(entity)) {
            em.remove(entity);
        } else {
            em.remove(em.merge(entity));
        }
        logger.info("MusicBand marked for deletion");
    }

    /**
     * Deletes a music band by ID.
     * Logs a warning if the band is not found.
     *
     * @param id the ID of the music band to delete
     */
    @Override
    public void deleteById(Long id) {
        logger.info("Deleting MusicBand by ID: " + id);
        // An unknown ID is logged and ignored, not thrown.
        MusicBand band = em.find(MusicBand.class, id);
        if (band != null) {
            em.remove(band);
            logger.info("MusicBand with ID " + id + " marked for deletion");
        } else {
            logger.warning("MusicBand with ID " + id + " not found for deletion");
        }
    }

    /**
     * Counts all music bands in the database.
     *
     * @return total count of music bands
     */
    @Override
    public long count() {
        Long count = em.createQuery("SELECT COUNT(mb) FROM MusicBand mb", Long.class)
                .getSingleResult();
        logger.fine("Total MusicBand count: " + count);
        return count;
    }

    /**
     * Finds music bands by name containing the specified substring.
     * Uses named query MusicBand.findByNameContaining.
     *
     * @param name the name substring to search for
     * @return list of matching music bands
     */
    @Override
    public List<MusicBand> findByNameContaining(String name) {
        logger.fine("Finding MusicBands by name containing: " + name);
        return em.createNamedQuery("MusicBand.findByNameContaining", MusicBand.class)
                .setParameter("name", name)
                .getResultList();
    }

    /**
     * Finds all music bands with sorting and pagination.
     * Builds a dynamic JPQL query with the specified sort field and direction.
     *
     * @param sortBy field name to sort by
     * @param ascending true for ascending order, false for descending
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of music bands for the specified page
     */
    @Override
    public List<MusicBand> findAllSorted(String sortBy, boolean ascending, int page, int size) {
        String orderDirection = ascending ? "ASC" : "DESC";
        // sortBy is written into the query text rather than bound as a parameter, so only a known
        // field name may be passed; the service checks it against a fixed list.
        String jpql = String.format("SELECT mb FROM MusicBand mb ORDER BY mb.%s %s", sortBy, orderDirection);
        logger.fine("Finding all sorted - sortBy: " + sortBy + ", direction: " + orderDirection);
        return em.createQuery(jpql, MusicBand.class)
                .setFirstResult(page * size)
                .setMaxResults(size)
                .getResultList();
    }

    /**
     * Finds music bands by name containing substring with sorting and pagination.
     * Combines LIKE query with dynamic sorting using LOWER() for case-insensitive search.
     *
     * @param name the name substring to search for
     * @param sortBy field name to sort by
     * @param ascending true for ascending order, false for descending
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of matching music bands for the specified page
     */
    @Override
    public List<MusicBand> findByNameContainingSorted(String name, String sortBy, boolean ascending, int page, int size) {
        String orderDirection = ascending ? "ASC" : "DESC";
        // %% becomes a literal % after formatting. Both sides are lowercased, so name "ro" matches
        // "Rock". A % or _ inside name still acts as a LIKE wildcard.
        String jpql = String.format(
                "SELECT mb FROM MusicBand mb WHERE LOWER(mb.name) LIKE LOWER(CONCAT('%%', :name, '%%')) ORDER BY mb.%s %s",
                sortBy, orderDirection
        );
        logger.fine("Finding by name containing '" + name + "' sorted by " + sortBy + " " + orderDirection);
        return em.createQuery(jpql, MusicBand.class)
                .setParameter("name", name)
                .setFirstResult(page * size)
                .setMaxResults(size)
                .getResultList();
    }

    /**
     * Calculates the average number of albums across all music bands.
     * Uses named query MusicBand.averageAlbumsCount.
     *
     * @return average album count as Double
     */
    @Override
    public Double getAverageAlbumsCount() {
        logger.fine("Calculating average albums count");
        // The service treats a null result as 0.0.
        return em.createNamedQuery("MusicBand.averageAlbumsCount", Double.class)
                .getSingleResult();
    }

    /**
     * Finds the music band with the maximum name (alphabetically last).
     * Uses named query MusicBand.findWithMaxName.
     *
     * @return music band with max name, or null if no bands exist
     */
    @Override
    public MusicBand findWithMaxName() {
        logger.fine("Finding MusicBand with max name");
        // A one-row list instead of getSingleResult, so an empty table yields null rather than
        // NoResultException.
        List<MusicBand> result = em.createNamedQuery("MusicBand.findWithMaxName", MusicBand.class)
                .setMaxResults(1)
                .getResultList();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Groups music bands by number of participants and returns counts.
     * Processes Object[] results from named query MusicBand.groupByParticipants.
     *
     * @return map of participant count to number of bands with that count
     */
    @Override
    public Map<Long, Long> groupByNumberOfParticipants() {
        logger.fine("Grouping MusicBands by number of participants");
        List<Object[]> results = em.createNamedQuery("MusicBand.groupByParticipants", Object[].class)
                .getResultList();

        // HashMap keeps no order among participant counts.
        Map<Long, Long> groupMap = new HashMap<>();
        for (Object[] result : results) {
            // Each row must hold the participant count and the band count, both as Long; any other
            // type fails the cast with ClassCastException.
            Long participants = (Long) result[0];
            Long count = (Long) result[1];
            groupMap.put(participants, count);
        }
        logger.fine("Found " + groupMap.size() + " participant groups");
        return groupMap;
    }

    /**
     * Adds a single to the specified music band.
     * Fetches band, increments singles count, and merges changes.
     *
     * @param bandId the ID of the band to add single to
     * @return the updated music band, or null if band not found
     */
    @Override
    public MusicBand addSingle(Long bandId) {
        logger.info("Adding single to band ID: " + bandId);
        // find returns a managed instance, so merge hands back that same object and the increment
        // is written on flush.
        MusicBand band = em.find(MusicBand.class, bandId);
        if (band == null) {
            logger.warning("Band not found with ID: " + bandId);
            return null;
        }
        int oldCount = band.getSinglesCount();
        band.setSinglesCount(oldCount + 1);
        MusicBand merged = em.merge(band);
        logger.info("Single added to band ID " + bandId + ": " + oldCount + " -> " + merged.getSinglesCount());
        return merged;
    }

    /**
     * Removes one participant from the specified music band.
     * Validates minimum count (at least 1 participant) before decrementing.
     *
     * @param bandId the ID of the band to remove participant from
     * @return the updated music band, or null if band not found or minimum reached
     */
    @Override
    public MusicBand removeParticipant(Long bandId) {
        logger.info("Removing participant from band ID: " + bandId);
        MusicBand band = em.find(MusicBand.class, bandId);
        // A band keeps at least one participant: 3 becomes 2, while 1 is left unchanged and yields
        // null, the same result as an unknown ID.
        if (band == null || band.getNumberOfParticipants() <= 1) {
            if (band == null) {
                logger.warning("Band not found with ID: " + bandId);
            } else {
                logger.warning("Cannot remove participant from band ID " + bandId + ": only " + band.getNumberOfParticipants() + " participant(s)");
            }
            return null;
        }
        long oldCount = band.getNumberOfParticipants();
        band.setNumberOfParticipants(oldCount - 1);
        MusicBand merged = em.merge(band);
        logger.info("Participant removed from band ID " + bandId + ": " + oldCount + " -> " + merged.getNumberOfParticipants());
        return merged;
    }
}
