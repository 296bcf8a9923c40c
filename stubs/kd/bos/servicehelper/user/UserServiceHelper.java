/*
 * Platform stand-in: user services over bos_user rows in the store. A user's posts are the rows
 * of its "entryentity" (dpt: the org, ispartjob: a part-time post).
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    /** The org of the user's main (not part-time) post, or 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            return 0L;
        }
        long first = 0L;
        for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
            if (!post.getBoolean("ispartjob")) {
                return post.getLong("dpt_id");
            }
            first = first == 0L ? post.getLong("dpt_id") : first;
        }
        return first;
    }
}
