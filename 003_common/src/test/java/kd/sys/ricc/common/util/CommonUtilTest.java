/*
 * Tests the data-center filter built by CommonUtil and the EnvRoleEnum lookup. The filter test
 * saves four centers in a fresh account. It checks that the current user sees the enabled
 * uncontrolled center and the enabled controlled center that lists him. It also checks that he
 * does not see a controlled center listing only another user, or a center with enable "0".
 */
package kd.sys.ricc.common.util;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.enums.EnvRoleEnum;

class CommonUtilTest {

    /**
     * Authorized users are collected as entry rows on an unsaved object, and that collection is
     * passed to save as the field value; the new center's key is returned.
     */
    private static Object center(String enable, boolean controlled, Object... users) {
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("ricc_destaccount");
        for (Object user : users) {
            center.getDynamicObjectCollection("authorizeduser").addNew().set("fbasedataid_id", user);
        }
        return save("ricc_destaccount", "enable", enable, "controlled", controlled,
            "authorizeduser", center.getDynamicObjectCollection("authorizeduser")).getPkValue();
    }

    @Test
    void userSeesUncontrolledCentersAndControlledOnesListingHim() {
        TestData.account(1L);
        Object me = save("bos_user", "number", "me").getPkValue();
        Object other = save("bos_user", "number", "other").getPkValue();
        Object open = center("1", false);
        Object mine = center("1", true, other, me);
        center("1", true, other);
        center("0", false);
        // The user is switched only after the saves, so the filter is evaluated for "me" and not
        // for user 1.
        RequestContext.get().setCurrUserId((Long) me);

        Set<Object> seen = Arrays.stream(BusinessDataServiceHelper.load("ricc_destaccount", "id",
            CommonUtil.getDataCenterFilter().toArray())).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(Set.of(open, mine), seen);
    }

    @Test
    void roleOfCenterType() {
        assertEquals(EnvRoleEnum.PRD, EnvRoleEnum.fromVal("1"));
        assertEquals(EnvRoleEnum.NIC, EnvRoleEnum.fromVal("6"));
        // Role "3" has no constant, so fromVal gives null rather than throwing.
        assertNull(EnvRoleEnum.fromVal("3"));
    }
}
