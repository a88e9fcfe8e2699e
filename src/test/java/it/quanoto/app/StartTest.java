package it.quanoto.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quanoto.app.firstconfig.NewWizardActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserIsSentToTheWizard() {
		AppDriver.startApp();
		SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent());
		AppDriver.advance(1000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewWizardActivity.class.getName(), next.getComponent().getClassName());
	}
}
