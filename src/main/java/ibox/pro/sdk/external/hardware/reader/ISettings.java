package ibox.pro.sdk.external.hardware.reader;

/**
 * Marker for the settings a reader handler takes through setSettings.
 */
public interface ISettings {
}
