// Stand-in for the host platform's class: code rules give the next number of an entity: the date and a
// sequence kept per account and entity.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        int next = SEQUENCES.computeIfAbsent(RequestContext.get().getAccountId() + "/" + entityNumber,
            k -> new AtomicInteger()).incrementAndGet();
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", next);
    }
}
