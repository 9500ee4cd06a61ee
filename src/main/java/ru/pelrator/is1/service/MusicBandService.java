package ru.pelrator.is1.service;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.transaction.Transactional;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.pelrator.is1.entity.MusicBand;
import ru.pelrator.is1.repository.MusicBandRepository;
import ru.pelrator.is1.websocket.WebSocketResource;

/**
 * Service layer for MusicBand business logic.
 *
 * This service orchestrates validation, repository operations, and WebSocket events
 * for MusicBand entities.
 */
@ApplicationScoped
public class MusicBandService {

    private static final Logger logger = Logger.getLogger(MusicBandService.class.getName());

    @Inject
    private MusicBandRepository musicBandRepository;

    /**
     * Runs the entity's Bean Validation constraints before each save in create and update.
     */
    @Inject
    private Validator validator;

    /**
     * Creates a new music band with validation.
     * Broadcasts a WebSocket event on successful creation.
     *
     * @param musicBand the music band to create
     * @return the created music band
     * @throws ValidationException if validation fails
     */
    @Transactional
    public MusicBand create(MusicBand musicBand) throws ValidationException {
        logger.info("Creating new music band: " + musicBand.getName());

        // ValidationException is checked and passes through unchanged; any other failure is
        // wrapped in RuntimeException, which makes @Transactional roll back. The broadcast below
        // runs inside the transaction, before it commits.
        try {
            // Validate the entity using Bean Validation
            validateMusicBand(musicBand);
            logger.fine("Validation passed for band: " + musicBand.getName());

            // Save to repository
            MusicBand created = musicBandRepository.save(musicBand);
            // When the band's ID is 0 the repository persists and returns this same instance; a
            // non-zero ID is merged instead.
            logger.info("Band created successfully with ID: " + created.getId());

            // Broadcast update via WebSocket
            WebSocketResource.broadcastBandUpdate("create", created);
            logger.fine("WebSocket broadcast sent for created band ID: " + created.getId());

            return created;

        } catch (ValidationException e) {
            logger.warning("Validation failed for band: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error creating band: " + musicBand.getName(), e);
            throw new RuntimeException("Failed to create band: " + e.getMessage(), e);
        }
    }

    /**
     * Finds a music band by its ID.
     *
     * @param id the ID of the music band
     * @return Optional containing the music band if found
     */
    public Optional<MusicBand> findById(Long id) {
        logger.fine("Finding band by ID: " + id);
        return musicBandRepository.findById(id);
    }

    /**
     * Finds all music bands with pagination.
     *
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of music bands for the specified page
     */
    public List<MusicBand> findAll(int page, int size) {
        logger.fine("Finding all bands - page: " + page + ", size: " + size);
        // Passed through unchanged; ordering by id comes from the repository query.
        return musicBandRepository.findAll(page, size);
    }

    /**
     * Finds all music bands with sorting and pagination.
     * Validates sort field against allowed values.
     *
     * @param sortBy field name to sort by (id, name, genre, etc.)
     * @param ascending true for ascending order, false for descending
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of music bands for the specified page
     * @throws IllegalArgumentException if sort field is invalid
     */
    public List<MusicBand> findAllSorted(String sortBy, boolean ascending, int page, int size) {
        logger.fine("Finding all bands sorted by: " + sortBy + " (" + (ascending ? "ASC" : "DESC") + ")");
        // Checked before the repository call because the repository writes sortBy directly into
        // the query text.
        validateSortField(sortBy);
        return musicBandRepository.findAllSorted(sortBy, ascending, page, size);
    }

    /**
     * Finds music bands by name containing the specified substring (case-insensitive).
     *
     * @param name the name substring to search for
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of matching music bands
     */
    public List<MusicBand> findByNameContaining(String name, int page, int size) {
        logger.fine("Finding bands by name containing: " + name);
        // Sort is fixed to id ascending, a field the allowed list contains, so no check is needed
        // here.
        return musicBandRepository.findByNameContainingSorted(name, "id", true, page, size);
    }

    /**
     * Finds music bands by name containing substring with sorting and pagination.
     *
     * @param name the name substring to search for
     * @param sortBy field name to sort by
     * @param ascending true for ascending order, false for descending
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of matching music bands for the specified page
     * @throws IllegalArgumentException if sort field is invalid
     */
    public List<MusicBand> findByNameContainingSorted(String name, String sortBy, boolean ascending, int page, int size) {
        logger.fine("Finding bands by name containing: " + name + ", sorted by: " + sortBy);
        validateSortField(sortBy);
        return musicBandRepository.findByNameContainingSorted(name, sortBy, ascending, page, size);
    }

    /**
     * Updates an existing music band with validation.
     * Preserves the original creation date.
     * Broadcasts a WebSocket event on successful update.
     *
     * @param id the ID of the band to update
     * @param updatedBand the updated band data
     * @return the updated music band
     * @throws ValidationException if validation fails
     * @throws IllegalArgumentException if band is not found
     */
    @Transactional
    public MusicBand update(Long id, MusicBand updatedBand) throws ValidationException {
        logger.info("Updating band with ID: " + id);

        try {
            // Check if band exists
            Optional<MusicBand> existingBand = musicBandRepository.findById(id);
            // The lookup both detects a missing band and supplies the stored creation date.
            if (existingBand.isEmpty()) {
                logger.warning("Band not found with ID: " + id);
                throw new IllegalArgumentException("Music band not found with id: " + id);
            }

            // Update the ID and preserve creation date
            updatedBand.setId(id);
            // The path ID replaces any ID in the body, so a non-zero id makes save merge onto this
            // band. The creation date is copied before validation, so constraints see the stored
            // date and the client's value is discarded.
            updatedBand.setCreationDate(existingBand.get().getCreationDate());

            // Validate the entity using Bean Validation
            validateMusicBand(updatedBand);
            logger.fine("Validation passed for band update: " + id);

            // Save updated entity
            MusicBand updated = musicBandRepository.save(updatedBand);
            logger.info("Band updated successfully with ID: " + updated.getId());

            // Broadcast update via WebSocket
            WebSocketResource.broadcastBandUpdate("update", updated);
            logger.fine("WebSocket broadcast sent for updated band ID: " + updated.getId());

            return updated;

        } catch (ValidationException | IllegalArgumentException e) {
            // IllegalArgumentException is rethrown unwrapped so callers can tell a missing band
            // from other failures; it and the wrapped RuntimeException are both unchecked and roll
            // back the transaction.
            logger.warning("Update failed for band ID " + id + ": " + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error updating band ID: " + id, e);
            throw new RuntimeException("Failed to update band: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a music band by ID.
     * Broadcasts a WebSocket event on successful deletion.
     *
     * @param id the ID of the band to delete
     * @throws IllegalArgumentException if band is not found
     */
    @Transactional
    public void delete(Long id) {
        logger.info("Deleting band with ID: " + id);

        try {
            // Check if band exists
            Optional<MusicBand> band = musicBandRepository.findById(id);
            // Checked here because deleteById only logs an unknown ID.
            if (!band.isPresent()) {
                logger.warning("Cannot delete - band not found with ID: " + id);
                throw new IllegalArgumentException("Music band not found with id: " + id);
            }

            musicBandRepository.deleteById(id);
            logger.info("Band deleted successfully with ID: " + id);

            // Broadcast deletion via WebSocket
            WebSocketResource.broadcastBandUpdate("delete", Map.of("id", id));
            // Deletion events carry only the id, as a one-entry map.
            logger.fine("WebSocket broadcast sent for deleted band ID: " + id);

        } catch (IllegalArgumentException e) {
            // Rethrown as is so a missing band is not reported as an internal failure.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error deleting band ID: " + id, e);
            throw new RuntimeException("Failed to delete band: " + e.getMessage(), e);
        }
    }

    /**
     * Counts all music bands in the database.
     *
     * @return total count of music bands
     */
    public long count() {
        long count = musicBandRepository.count();
        logger.fine("Total band count: " + count);
        return count;
    }

    /**
     * Calculates the average number of albums across all music bands.
     *
     * @return average album count, or 0.0 if the repository returns null
     */
    public Double getAverageAlbumsCount() {
        logger.fine("Calculating average albums count");
        Double average = musicBandRepository.getAverageAlbumsCount();
        logger.fine("Average albums count: " + (average != null ? average : 0.0));
        // A null average is reported as 0.0, so callers never receive null.
        return average != null ? average : 0.0;
    }

    /**
     * Finds the music band with the maximum name (alphabetically last).
     *
     * @return music band with max name, or null if no bands exist
     */
    public MusicBand findWithMaxName() {
        logger.fine("Finding band with max name");
        MusicBand band = musicBandRepository.findWithMaxName();
        logger.fine("Band with max name: " + (band != null ? band.getName() : "none"));
        return band;
    }

    /**
     * Groups music bands by number of participants and returns counts.
     *
     * @return map of participant count to number of bands with that count
     */
    public Map<Long, Long> groupByNumberOfParticipants() {
        logger.fine("Grouping bands by number of participants");
        Map<Long, Long> groups = musicBandRepository.groupByNumberOfParticipants();
        logger.fine("Found " + groups.size() + " groups");
        return groups;
    }

    /**
     * Adds a single to the specified music band.
     * Broadcasts a WebSocket event on successful addition.
     *
     * @param bandId the ID of the band to add single to
     * @throws IllegalArgumentException if band is not found
     */
    @Transactional
    public void addSingle(Long bandId) {
        logger.info("Adding single to band ID: " + bandId);

        try {
            // The repository returns null only when no band has this ID.
            MusicBand band = musicBandRepository.addSingle(bandId);
            if (band == null) {
                logger.warning("Band not found with ID: " + bandId);
                throw new IllegalArgumentException("Music band not found with id: " + bandId);
            }
            logger.info("Single added successfully to band ID: " + bandId + ", new count: " + band.getSinglesCount());

            // Broadcast the update
            WebSocketResource.broadcastBandUpdate("update", band);
            // Reuses the "update" event type, so clients see this as an ordinary band update.
            logger.fine("WebSocket broadcast sent for band ID: " + bandId);

        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error adding single to band ID: " + bandId, e);
            throw new RuntimeException("Failed to add single: " + e.getMessage(), e);
        }
    }

    /**
     * Removes one participant from the specified music band.
     * Validates that band has more than 1 participant before removal.
     * Broadcasts a WebSocket event on successful removal.
     *
     * @param bandId the ID of the band to remove participant from
     * @throws IllegalArgumentException if band not found or minimum participants reached
     */
    @Transactional
    public void removeParticipant(Long bandId) {
        logger.info("Removing participant from band ID: " + bandId);

        try {
            MusicBand band = musicBandRepository.removeParticipant(bandId);
            if (band == null) {
                // Check if it's because band not found or count is 1
                Optional<MusicBand> existingBand = musicBandRepository.findById(bandId);
                // The repository returns null both for an unknown ID and for a band with one
                // participant, so a second lookup tells the two apart.
                if (existingBand.isEmpty()) {
                    logger.warning("Band not found with ID: " + bandId);
                    throw new IllegalArgumentException("Music band not found with id: " + bandId);
                } else {
                    logger.warning("Cannot remove participant from band ID " + bandId + ": minimum reached");
                    // Both cases throw the same exception type and differ only in message.
                    throw new IllegalArgumentException("Cannot remove participant: band must have at least 1 participant");
                }
            }
            logger.info("Participant removed successfully from band ID: " + bandId + ", new count: " + band.getNumberOfParticipants());

            // Broadcast the update
            WebSocketResource.broadcastBandUpdate("update", band);
            logger.fine("WebSocket broadcast sent for band ID: " + bandId);

        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error removing participant from band ID: " + bandId, e);
            throw new RuntimeException("Failed to remove participant: " + e.getMessage(), e);
        }
    }

    /**
     * Validates a music band entity using Bean Validation.
     * Throws ValidationException with detailed error messages if validation fails.
     *
     * @param musicBand the music band to validate
     * @throws ValidationException if validation fails
     */
    private void validateMusicBand(MusicBand musicBand) throws ValidationException {
        // All violations go into one message, one "path: message; " entry each; Set iteration
        // order is not fixed, so entry order may vary.
        Set<ConstraintViolation<MusicBand>> violations = validator.validate(musicBand);

        if (!violations.isEmpty()) {
            StringBuilder sb = new StringBuilder("Validation failed: ");
            for (ConstraintViolation<MusicBand> violation : violations) {
                sb.append(violation.getPropertyPath())
                        .append(": ")
                        .append(violation.getMessage())
                        .append("; ");
            }
            String errorMsg = sb.toString();
            logger.warning("Validation errors: " + errorMsg);
            throw new ValidationException(errorMsg);
        }
    }

    /**
     * Validates that the sort field is allowed.
     *
     * @param sortBy the field name to validate
     * @throws IllegalArgumentException if sort field is invalid
     */
    private void validateSortField(String sortBy) {
        // Names must match exactly and are case-sensitive, so "Name" is rejected. Set.of throws
        // NullPointerException on a null lookup, so a null sortBy fails that way instead of with
        // IllegalArgumentException.
        Set<String> allowedFields = Set.of("id", "name", "genre", "numberOfParticipants",
                "singlesCount", "albumsCount", "establishmentDate", "creationDate");
        if (!allowedFields.contains(sortBy)) {
            logger.warning("Invalid sort field requested: " + sortBy);
            throw new IllegalArgumentException("Invalid sort field: " + sortBy);
        }
    }

    /**
     * Checked exception for validation failures.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
