package ru.pelrator.is1.resource;

import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import ru.pelrator.is1.entity.MusicBand;
import ru.pelrator.is1.service.MusicBandService;
import ru.pelrator.is1.service.MusicBandService.ValidationException;

/**
 * REST resource exposing the jobs of MusicBandService under /api/bands.
 */
@Path("/bands")
@RequestScoped
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MusicBandResource {

    @Inject
    private MusicBandService musicBandService;

    /**
     * Lists bands a page at a time, filtered by name and sorted when those parameters are given.
     *
     * @param name the name substring to search for, or null for all bands
     * @param sortBy field name to sort by, or null for id order
     * @param ascending true for ascending order, false for descending
     * @param page page number (0-based)
     * @param size number of results per page
     * @return list of music bands for the requested page
     */
    @GET
    public List<MusicBand> list(@QueryParam("name") String name,
                                @QueryParam("sortBy") String sortBy,
                                @QueryParam("ascending") @DefaultValue("true") boolean ascending,
                                @QueryParam("page") @DefaultValue("0") int page,
                                @QueryParam("size") @DefaultValue("10") int size) {
        if (name == null) {
            return sortBy == null ? musicBandService.findAll(page, size)
                    : musicBandService.findAllSorted(sortBy, ascending, page, size);
        }
        return sortBy == null ? musicBandService.findByNameContaining(name, page, size)
                : musicBandService.findByNameContainingSorted(name, sortBy, ascending, page, size);
    }

    /**
     * Counts all bands.
     *
     * @return total count of music bands
     */
    @GET
    @Path("/count")
    public long count() {
        return musicBandService.count();
    }

    /**
     * Finds a band by its ID.
     *
     * @param id the ID of the music band
     * @return the music band; 404 when none has this ID
     */
    @GET
    @Path("/{id}")
    public MusicBand findById(@PathParam("id") Long id) {
        return musicBandService.findById(id).orElseThrow(NotFoundException::new);
    }

    /**
     * Creates a band.
     *
     * @param musicBand the music band to create
     * @return 201 with the created band
     * @throws ValidationException if validation fails
     */
    @POST
    public Response create(MusicBand musicBand) throws ValidationException {
        return Response.status(Response.Status.CREATED).entity(musicBandService.create(musicBand)).build();
    }

    /**
     * Replaces a band's data, keeping its creation date.
     *
     * @param id the ID of the band to update
     * @param musicBand the updated band data
     * @return the updated band
     * @throws ValidationException if validation fails
     */
    @PUT
    @Path("/{id}")
    public MusicBand update(@PathParam("id") Long id, MusicBand musicBand) throws ValidationException {
        return musicBandService.update(id, musicBand);
    }

    /**
     * Deletes a band.
     *
     * @param id the ID of the band to delete
     */
    @DELETE
    @Path("/{id}")
    public void delete(@PathParam("id") Long id) {
        musicBandService.delete(id);
    }

    /**
     * Calculates the average number of albums across all bands.
     *
     * @return average album count
     */
    @GET
    @Path("/average-albums")
    public Double averageAlbums() {
        return musicBandService.getAverageAlbumsCount();
    }

    /**
     * Finds the band whose name is alphabetically last.
     *
     * @return the band with max name; 404 when there are no bands
     */
    @GET
    @Path("/max-name")
    public MusicBand maxName() {
        MusicBand band = musicBandService.findWithMaxName();
        if (band == null) {
            throw new NotFoundException();
        }
        return band;
    }

    /**
     * Groups bands by number of participants.
     *
     * @return map of participant count to number of bands with that count
     */
    @GET
    @Path("/participants")
    public Map<Long, Long> participants() {
        return musicBandService.groupByNumberOfParticipants();
    }

    /**
     * Adds a single to a band.
     *
     * @param id the ID of the band
     */
    @POST
    @Path("/{id}/add-single")
    public void addSingle(@PathParam("id") Long id) {
        musicBandService.addSingle(id);
    }

    /**
     * Removes one participant from a band.
     *
     * @param id the ID of the band
     */
    @POST
    @Path("/{id}/remove-participant")
    public void removeParticipant(@PathParam("id") Long id) {
        musicBandService.removeParticipant(id);
    }
}
