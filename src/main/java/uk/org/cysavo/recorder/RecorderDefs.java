/*
 * Implementing classes can use these key codes by bare name, because interface fields are
 * implicitly public static final.
 */
package uk.org.cysavo.recorder;

/**
 * Constants shared by the recorder classes.
 */
public interface RecorderDefs
{
    // Key events, as the Linux key codes that the input server reports
    int EVENT_POWER = 116;
    int EVENT_VOLUME_UP = 115;
    int EVENT_VOLUME_DOWN = 114;
    int EVENT_HOME = 102;
    int EVENT_MENU = 139;
}
