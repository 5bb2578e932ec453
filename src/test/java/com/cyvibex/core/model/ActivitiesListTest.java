/*
 * Checks how ActivitiesList groups apps by their activity ids. Six apps are categorized once, then
 * again with only the first five, so the counts read afterwards must come from the second call
 * alone.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesListTest {

    @Test
    public void categorizeAppsOrdersAllByCountOtherThenEmpty() {
        List<App> apps = new ArrayList<>();
        String[] ids = {"[3,10,3]", "[3]", "[3,1]", "[10]", "[7]", "[]"};
        for (int i = 0; i < ids.length; i++)
            apps.add(new App("{\"publicId\":\"a" + i + "\",\"activities\":" + ids[i] + "}"));
        ActivitiesList list = ActivitiesList.initInstance(RuntimeEnvironment.getApplication());
        list.categorizeApps(apps);
        list.categorizeApps(apps.subList(0, 5));

        List<Activity> all = list.getAll();
        // Worked example: id 3 is in a0, a1 and a2 (a0 lists it twice but counts once), 10 is in
        // a0 and a3, and 7 and 1 are in one app each. All comes first and Other last, and index 6
        // holds an entry with no apps.
        int[] order = {ActivitiesList.ACTIVITY_ALL, 3, 10, 7, 1, ActivitiesList.ACTIVITY_OTHER};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], all.get(i).getId());
        assertEquals("All\n(5)", all.get(0).getFullName());
        assertEquals("Shops\n(3)", all.get(1).getFullName());
        assertEquals("Other\n(0)", all.get(5).getFullName());
        assertEquals(0, all.get(6).getApps().size());
        // an id outside the catalog is skipped
        list.categorizeApps(Collections.singletonList(new App("{\"publicId\":\"n\",\"activities\":[999,3]}")));
        // The new call replaces the earlier grouping, so activity 3 now holds only the new app.
        assertEquals(1, list.getActivity(3).getApps().size());
    }
}
