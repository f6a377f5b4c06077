/*
 * Workers stamp times, report status and log errors only through these three calls, so they need
 * no direct reference to the service class.
 */
package uk.org.cysavo.recorder.service;

/**
 * What the recorder's workers (such as EventReader) need from the recording service.
 */
public interface AppService
{
    /** The time in milliseconds that events are stamped with. */
    long now();

    void postStatus(String title, String detail, boolean fatal);

    void logError(String err);
}
