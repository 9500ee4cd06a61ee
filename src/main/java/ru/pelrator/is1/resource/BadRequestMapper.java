package ru.pelrator.is1.resource;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import ru.pelrator.is1.service.MusicBandService.ValidationException;

/**
 * Answers 400 with the message as plain text for a failed validation or a rejected argument
 * (unknown id, minimum participants, unknown sort field, bad page size); any other failure is 500.
 */
@Provider
public class BadRequestMapper implements ExceptionMapper<Exception> {

    /**
     * Maps an exception thrown by a resource method to its response.
     *
     * @param e the exception
     * @return the response sent to the client
     */
    @Override
    public Response toResponse(Exception e) {
        if (e instanceof WebApplicationException webException) {
            return webException.getResponse();
        }
        boolean badRequest = e instanceof ValidationException || e instanceof IllegalArgumentException;
        return Response.status(badRequest ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.TEXT_PLAIN)
                .entity(e.getMessage())
                .build();
    }
}
