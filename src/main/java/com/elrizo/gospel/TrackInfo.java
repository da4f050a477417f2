/*
 * Plain holder that TrackInfoTask.readTags fills with the retriever's raw strings.
 */
package com.elrizo.gospel;

/** The tags of a track file; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
