package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.invoice.DataRepairPlugin;
import kd.imc.sim.formplugin.openapi.OpenApiPlugin;

/**
 * Stand-in for the host platform: loads the data file, starts one plug-in the way the platform
 * does, prints what the platform would show and writes the data back.
 * <pre>
 * api  DATA REQUEST                       open API call with the JSON request in file REQUEST
 * op   DATA OPCLASS ENTITY ID[,ID...]     operation plug-in on those rows
 * form DATA key=value ...                 data repair form, then its OK button
 * </pre>
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: api DATA REQUEST | op DATA OPCLASS ENTITY ID[,ID...] | form DATA key=value ...");
            System.exit(2);
        }
        DataStore.load(args[1]);
        // Each run acts as user 1, whereas on the platform the request context holds the signed-in
        // user.
        RequestContext.get().setUserId(1L);
        switch (args[0]) {
            case "api":
                JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
                System.out.println(JSON.toJSONString(new OpenApiPlugin().doCustomService(request), SerializerFeature.PrettyFormat));
                break;
            case "op":
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn)
                        Class.forName("kd.imc.sim.formplugin.invoice.op." + args[2]).newInstance();
                // The field keys the plug-in adds to this event are never read. Each row below is
                // loaded whole, whereas the platform loads only the fields an operation names
                // here, along with those it would load anyway.
                op.onPreparePropertys(new PreparePropertysEventArgs());
                List<DynamicObject> rows = new ArrayList<>();
                for (String id : args[4].split(",")) {
                    DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), args[3]);
                    if (row != null) {
                        rows.add(row);
                    }
                }
                op.beginOperationTransaction(new BeginOperationTransactionArgs(rows.toArray(new DynamicObject[0])));
                System.out.println("[op] " + args[2] + " done on " + rows.size() + " row(s)");
                break;
            case "form":
                DataRepairPlugin form = new DataRepairPlugin();
                for (int i = 2; i < args.length; i++) {
                    String[] pair = args[i].split("=", 2);
                    form.getModel().fill(pair[0], pair[1].matches("\\d{4}-\\d{2}-\\d{2}")
                            ? new SimpleDateFormat("yyyy-MM-dd").parse(pair[1]) : pair[1]);
                }
                form.registerListener(new EventObject(form));
                if (form.getView().getClickListeners().contains("btnok")) {
                    try {
                        form.click(new EventObject("btnok"));
                    } catch (KDBizException e) {
                        form.getView().showErrorNotification(e.getMessage());
                    }
                }
                break;
            default:
                System.err.println("unknown command " + args[0]);
                System.exit(2);
        }
        DataStore.write(args[1]);
    }
}
