/*
 * Holds an emoji item's six fields, each set through its own one-letter setter; m reads back the
 * shortcut and toString lists all six.
 */
package us.zoom.proguard;

/**
 * An emoji item as the emoji panel lists it.
 */
public class ji {
    private String category;
    private String key;
    private String name;
    private CharSequence label;
    private String shortcut;
    private String fileId;

    public void a(String category) {
        this.category = category;
    }

    public void d(String key) {
        this.key = key;
    }

    public void e(String name) {
        this.name = name;
    }

    /**
     * This overloads a(String), and a String argument resolves to the category setter. A label
     * reaches this setter only when it is typed as CharSequence.
     */
    public void a(CharSequence label) {
        this.label = label;
    }

    public void f(String shortcut) {
        this.shortcut = shortcut;
    }

    public void c(String fileId) {
        this.fileId = fileId;
    }

    /**
     * The shortcut, such as ":smile:".
     */
    public String m() {
        return shortcut;
    }

    @Override
    public String toString() {
        return "ji{category=" + category + ", key=" + key + ", name=" + name + ", label=" + label
                + ", shortcut=" + shortcut + ", fileId=" + fileId + "}";
    }
}
