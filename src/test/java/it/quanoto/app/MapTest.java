package it.quanoto.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Test
	public void registeredUserReachesTheMapAndReportsPosition() {
		AppDriver.newSignedInUser("+393330000001", "alice");
		final MainActivity main = AppDriver.startMain(45.07, 7.69);
		AppDriver.waitFor(() -> main.getMyFlock() != null);
		assertNotNull(main.getLocation());
	}
}
