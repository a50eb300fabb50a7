/*
 * Base class for the test classes. Before each test it reloads the sample data store and sets user
 * 1 on the request context. Its helpers call the open API plugin, load a row by id and drive the
 * data repair form. form fills fields, registers listeners and clicks btnok, turning a thrown
 * KDBizException into an error notification, so tests read every outcome from the notifications
 * list.
 */
package kd.imc.sim;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.invoice.DataRepairPlugin;
import kd.imc.sim.formplugin.openapi.OpenApiPlugin;

/**
 * Shared fixture: README's sample data loaded afresh before each test, and the ways in that the
 * platform uses.
 */
public abstract class SimTestBase {

    @Before
    public void loadSampleData() throws IOException {
        // Runs before each test method, so each test loads the sample file anew instead of
        // continuing from another test's saves.
        DataStore.load("stubs/data/sample.json");
        // Code that stamps the creator from RequestContext, such as formatRedConfirm, then records
        // user 1.
        RequestContext.get().setUserId(1L);
    }

    /**
     * Builds the parameter map that doCustomService reads; any value may be null or empty so tests
     * can reach the plugin's parameter checks.
     */
    protected static ApiResult api(String interfaceCode, String businessSystemCode, String data) {
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", "test");
        params.put("interfaceCode", interfaceCode);
        params.put("businessSystemCode", businessSystemCode);
        params.put("data", data);
        return new OpenApiPlugin().doCustomService(params);
    }

    protected static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Fills the repair form with key, value pairs and presses OK as the host does. */
    protected static DataRepairPlugin form(Object... keyValues) {
        DataRepairPlugin form = new DataRepairPlugin();
        // Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and each key must be a String.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.getModel().fill((String) keyValues[i], keyValues[i + 1]);
        }
        // Registration comes before the click, in the order the host uses.
        form.registerListener(new EventObject(form));
        try {
            form.click(new EventObject("btnok"));
        } catch (KDBizException e) {
            form.getView().showErrorNotification(e.getMessage());
        }
        return form;
    }

    /**
     * Entries carry a level prefix such as "error: " or "success: ", which the tests compare
     * against.
     */
    protected static List<String> notifications(DataRepairPlugin form) {
        return form.getView().getNotifications();
    }
}
