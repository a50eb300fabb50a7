package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's form plug-in base. The form's model holds the field values; the view
 * records and prints each notification. The host fills the model before it raises events.
 */
public abstract class AbstractFormPlugin {

    private final Model model = new Model();
    private final View view = new View();

    public void registerListener(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void addClickListeners(String... keys) {
        view.clickListeners.addAll(java.util.Arrays.asList(keys));
    }

    public Model getModel() {
        return model;
    }

    public View getView() {
        return view;
    }

    /** The form's data: values by field key. */
    public static class Model {

        private final Map<String, Object> values = new HashMap<>();

        public Object getValue(String key) {
            return values.get(key);
        }

        public void setValue(String key, Object value) {
            values.put(key, value);
            System.out.println("[setValue] " + key + " = " + value);
        }

        /** Fills a value as the user typed it; the host's part. */
        public void fill(String key, Object value) {
            values.put(key, value);
        }
    }

    /** The form's view: notifications shown, as "error: text", "success: text" or "tip: text". */
    public static class View {

        private final List<String> clickListeners = new ArrayList<>();
        private final List<String> notifications = new ArrayList<>();

        public void showErrorNotification(String text) {
            show("error", text);
        }

        public void showSuccessNotification(String text) {
            show("success", text);
        }

        public void showTipNotification(String text) {
            show("tip", text);
        }

        public void showTipNotification(String text, int millis) {
            show("tip", text);
        }

        public List<String> getClickListeners() {
            return clickListeners;
        }

        public List<String> getNotifications() {
            return notifications;
        }

        private void show(String kind, String text) {
            notifications.add(kind + ": " + text);
            System.out.println("[" + kind + "] " + text);
        }
    }
}
