package kd.sys.ricc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.enums.EnvRoleEnum;

class CommonUtilTest {

    private static long user(String number) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", number);
        return (Long) SaveServiceHelper.save(new DynamicObject[] {user})[0];
    }

    private static long center(String enable, boolean controlled, long... users) {
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("ricc_destaccount");
        center.set("enable", enable);
        center.set("controlled", controlled);
        for (long user : users) {
            center.getDynamicObjectCollection("authorizeduser").addNew().set("fbasedataid_id", user);
        }
        return (Long) SaveServiceHelper.save(new DynamicObject[] {center})[0];
    }

    @Test
    void userSeesUncontrolledCentersAndControlledOnesListingHim() {
        RequestContext.get().setAccountId("datacenter-filter");
        long me = user("me");
        long other = user("other");
        long open = center("1", false);
        long mine = center("1", true, other, me);
        center("1", true, other);
        center("0", false);
        RequestContext.get().setCurrUserId(me);

        Set<Object> seen = Arrays.stream(BusinessDataServiceHelper.load("ricc_destaccount", "id",
            CommonUtil.getDataCenterFilter().toArray())).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(Set.of(open, mine), seen);
    }

    @Test
    void roleOfCenterType() {
        assertEquals(EnvRoleEnum.PRD, EnvRoleEnum.fromVal("1"));
        assertEquals(EnvRoleEnum.NIC, EnvRoleEnum.fromVal("6"));
        assertNull(EnvRoleEnum.fromVal("3"));
    }
}
