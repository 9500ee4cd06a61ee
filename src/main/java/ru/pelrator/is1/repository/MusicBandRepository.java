package ru.pelrator.is1.repository;

import java.util.List;
import java.util.Map;

import ru.pelrator.is1.entity.MusicBand;

/**
 * Repository interface for MusicBand-specific data operations.
 * Extends the generic repository with MusicBand-specific queries.
 */
public interface MusicBandRepository extends GenericRepository<MusicBand, Long> {

    /**
     * Finds music bands by name containing the specified substring.
     *
     * @param name the name substring to search for
     * @return list of matching music bands
     */
    List<MusicBand> findByNameContaining(String name);

    /**
     * Finds all entities with sorting.
     *
     * @param sortBy the field name to sort by
     * @param ascending true for ascending order, false for descending
     * @param page the page number (0-indexed)
     * @param size the page size
     * @return list of entities for the requested page and sort order
     */
    List<MusicBand> findAllSorted(String sortBy, boolean ascending, int page, int size);

    /**
     * Finds music bands by name containing the specified substring with sorting.
     *
     * @param name the name substring to search for
     * @param sortBy the field name to sort by
     * @param ascending true for ascending order, false for descending
     * @param page the page number (0-indexed)
     * @param size the page size
     * @return list of matching music bands
     */
    List<MusicBand> findByNameContainingSorted(String name, String sortBy, boolean ascending, int page, int size);

    /**
     * Calculates the average number of albums across all music bands.
     *
     * @return the average albums count
     */
    Double getAverageAlbumsCount();

    /**
     * Finds the music band with the maximum name (lexicographically).
     *
     * @return the music band with max name, or null if none exists
     */
    MusicBand findWithMaxName();

    /**
     * Groups music bands by number of participants and returns counts.
     *
     * @return map of participants count to number of bands with that count
     */
    Map<Long, Long> groupByNumberOfParticipants();

    /**
     * Adds a single to the specified music band.
     *
     * @param bandId the ID of the band to add single to
     * @return updated music band, or null if not found
     */
    MusicBand addSingle(Long bandId);

    /**
     * Removes one participant from the specified music band.
     *
     * @param bandId the ID of the band to remove participant from
     * @return updated music band, or null if not found or minimum count reached
     */
    MusicBand removeParticipant(Long bandId);
}
