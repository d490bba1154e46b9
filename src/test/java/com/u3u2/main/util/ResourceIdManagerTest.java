/*
 * Checks that once init is given the name of the app's R class, getId maps a "type.name" string to
 * the same id as the generated R constant. A name that R lacks throws Resources.NotFoundException.
 */
package com.u3u2.main.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import com.u3u2.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdManagerTest {

	@Test
	public void idsAreFoundByNameAfterInit() {
		ResourceIdManager.getInstance().init("com.u3u2.main.R");
		assertEquals(R.layout.verify_activity, ResourceIdManager.getInstance().getId("layout.verify_activity"));
		assertEquals(R.string.down_percenet, ResourceIdManager.getInstance().getId("string.down_percenet"));
		assertThrows(Resources.NotFoundException.class, () -> ResourceIdManager.getInstance().getId("layout.none"));
	}
}
