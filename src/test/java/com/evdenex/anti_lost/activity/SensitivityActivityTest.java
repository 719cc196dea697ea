/*
 * Checks that choosing the first sensitivity level and going back stores level 1 for the tag and
 * shows the matching label on the More page. The sensitivity screen is started from the distance
 * row, and both checks run only after Tags.deliver(main, sensitivity).
 */
package com.evdenex.anti_lost.activity;

import static com.evdenex.anti_lost.Tags.text;
import static org.junit.Assert.assertEquals;

import com.evdenex.anti_lost.R;
import com.evdenex.anti_lost.Tags;
import com.evdenex.anti_lost.ble.DeviceDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensitivityActivityTest {

    @Test
    public void theChosenLevelIsStoredAndItsLabelShown() throws Exception {
        Tags.connected();
        MainActivity main = Tags.openMore(1);
        main.findViewById(R.id.layout_distance).performClick();
        SensitivityActivity sensitivity = Tags.started(main, SensitivityActivity.class);

        sensitivity.findViewById(R.id.layout_1).performClick();
        sensitivity.findViewById(R.id.sen_back).performClick();
        Tags.deliver(main, sensitivity);

        // layout_1 maps both to stored level 1 and to the label str_alarm_a.
        assertEquals(1, new DeviceDao(main).getSensiLevel(Tags.ADDRESS));
        assertEquals(main.getString(R.string.str_alarm_a), text(main, R.id.tx_distance));
    }
}
