/*
 * Adds no fields to Album; JSON mapping and serialization come from Album.
 */
package com.veltavex.beatz.net.dto.model;

public class Playlist extends Album {

}
