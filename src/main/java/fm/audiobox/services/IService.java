/*
 * Names a service and lists the two kinds: folder watcher and iTunes.
 */
package fm.audiobox.services;

public interface IService {

    public enum ServiceType {
        folder_watcher, itunes
    }

    public String getServiceName();

}
