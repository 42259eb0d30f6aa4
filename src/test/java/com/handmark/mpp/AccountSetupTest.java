package com.handmark.mpp;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest
{
	@Test
	public void newUserReachesTheMainScreenWithFoldersCached() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		assertTrue(server().content.users.containsKey(user()));
		assertTrue(GroupDataCache.getInstance().isAvailable());
		assertEquals("Top News", GroupDataCache.getInstance().getBookmarkById("B100").Label);
		assertEquals(5, ItemsDataCache.getInstance().getBookmarkItemById("B100").getItemsCount());
		assertFalse(main.get().isFinishing());
	}
}
