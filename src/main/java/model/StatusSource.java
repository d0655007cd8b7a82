/*
 * An immutable value for one watched folder. All six fields are final, set only by the constructor
 * and read back unchanged through the getters, so one instance can be shared freely.
 */
package model;

/**
 * One status folder watched by NotificationService, with its preference key, notification id, title, icon and screen.
 */
public class StatusSource {
    private final String directory;
    private final String prefKey;
    private final int id;
    private final String title;
    private final int icon;
    /**
     * A class object, not an instance, so the screen can be named without creating it.
     */
    private final Class<?> activityClass;

    public StatusSource(String directory, String prefKey, int id, String title, int icon, Class<?> activityClass) {
        this.directory = directory;
        this.prefKey = prefKey;
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.activityClass = activityClass;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }
}
