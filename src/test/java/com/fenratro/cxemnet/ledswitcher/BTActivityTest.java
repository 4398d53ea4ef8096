package com.fenratro.cxemnet.ledswitcher;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTActivityTest {

    static ListView devices(BTActivity list) {
        return (ListView) list.findViewById(R.id.listView1);
    }

    @Test
    public void listsThePairedDevicesWithTheBondMark() {
        MainActivityTest.module();
        BTActivity list = Robolectric.buildActivity(BTActivity.class).setup().get();

        assertEquals(1, devices(list).getCount());
        assertEquals("HC-05\n" + list.getString(R.string.bt_bond), devices(list).getItemAtPosition(0));
    }
}
