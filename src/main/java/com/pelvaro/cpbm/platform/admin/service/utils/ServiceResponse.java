package com.pelvaro.cpbm.platform.admin.service.utils;

/**
 * The outcome of registering a connector's service or of adding or updating a service instance:
 * success or failure, a message, the exception that made it fail, and the name and version of the
 * service concerned.
 */
public class ServiceResponse {

    public enum Status {
        SUCCESS, FAILURE
    }

    /**
     * Null until setStatus is called. A caller that tests only for FAILURE treats an unset status
     * as success.
     */
    private Status status;

    private String message;

    private Exception exception;

    /**
     * BootstrapThread reads the name and version from here even after validateServiceXml throws
     * for a duplicate service, so they matter on failure too.
     */
    private String serviceName;

    private String version;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
