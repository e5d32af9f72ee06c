package client;

/**
 * The type of Game's processRecord field.
 */
public class ProcessRecord {
}
