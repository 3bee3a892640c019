/*
 * Abstract logging sink for plain and tagged messages, exceptions, a user identifier and typed
 * key-value pairs; subclasses decide where each entry goes.
 */
package dk.dalretec.customers.vd.core.util;

public abstract class RLog {
    public abstract void log(String message);

    public abstract void log(String tag, String message);

    public abstract void logException(Throwable throwable);

    public abstract void setUserIdentifier(String userId);

    public abstract void setBool(String key, boolean value);

    public abstract void setDouble(String key, double value);

    public abstract void setFloat(String key, float value);

    public abstract void setInt(String key, int value);

    public abstract void setLong(String key, long value);
}
