package ru.pelrator.is1.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A music band stored in the database. An id of 0 marks a band not yet stored.
 */
@Entity
@NamedQueries({
        @NamedQuery(name = "MusicBand.findByNameContaining",
                query = "SELECT mb FROM MusicBand mb WHERE LOWER(mb.name) LIKE LOWER(CONCAT('%', :name, '%'))"),
        @NamedQuery(name = "MusicBand.averageAlbumsCount",
                query = "SELECT AVG(mb.albumsCount) FROM MusicBand mb"),
        @NamedQuery(name = "MusicBand.findWithMaxName",
                query = "SELECT mb FROM MusicBand mb ORDER BY mb.name DESC"),
        @NamedQuery(name = "MusicBand.groupByParticipants",
                query = "SELECT mb.numberOfParticipants, COUNT(mb) FROM MusicBand mb GROUP BY mb.numberOfParticipants")
})
public class MusicBand {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @NotBlank
    private String name;

    @NotNull
    @Enumerated(EnumType.STRING)
    private MusicGenre genre;

    @Positive
    private long numberOfParticipants;

    @PositiveOrZero
    private int singlesCount;

    @PositiveOrZero
    private int albumsCount;

    private LocalDate establishmentDate;

    @NotNull
    private LocalDateTime creationDate = LocalDateTime.now();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MusicGenre getGenre() {
        return genre;
    }

    public void setGenre(MusicGenre genre) {
        this.genre = genre;
    }

    public long getNumberOfParticipants() {
        return numberOfParticipants;
    }

    public void setNumberOfParticipants(long numberOfParticipants) {
        this.numberOfParticipants = numberOfParticipants;
    }

    public int getSinglesCount() {
        return singlesCount;
    }

    public void setSinglesCount(int singlesCount) {
        this.singlesCount = singlesCount;
    }

    public int getAlbumsCount() {
        return albumsCount;
    }

    public void setAlbumsCount(int albumsCount) {
        this.albumsCount = albumsCount;
    }

    public LocalDate getEstablishmentDate() {
        return establishmentDate;
    }

    public void setEstablishmentDate(LocalDate establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public LocalDateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
    }
}
