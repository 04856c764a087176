/*
 * Declares an empty class with no fields or methods.
 */
package fm.audiobox.services.jobs;

public class UpdateMediaFilesJob {
}
