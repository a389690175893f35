/*
 * Each test builds OnlineDatabaseConnector through Robolectric's service controller, with no
 * server listening. The tests change the network state through the shadow of the
 * ConnectivityManager that the service gets from getSystemService.
 */
package Family.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

// The service in its host, and the jobs' answers when the network or the server is not there.
@RunWith(RobolectricTestRunner.class)
public class OnlineDatabaseConnectorTest
{
	private OnlineDatabaseConnector service;

	@Before
	public void createService()
	{
		service = Robolectric.buildService(OnlineDatabaseConnector.class).create().get();
	}

	@Test
	public void hostCreatesTheServiceWhichBindsToNothingAndEndsItself()
	{
		// A null binder means the service can be started but not bound, so the tests call its jobs
		// on the instance directly.
		assertNull(service.onBind(new Intent(service, OnlineDatabaseConnector.class)));
		service.End();
		// The shadow records a stopSelf call, which End is expected to make.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void jobsAnswerNoInternetWhenTheNetworkIsDisconnectedOrMissing() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network that exists but is DISCONNECTED must count as offline, and the case of no
		// network at all follows below.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("No Internet", service.Login("user", "secret", service).getString("WhatHappened"));
		assertEquals("No Internet", service.UpdateMyLocation(1, "15550000000", "40.1", "-75.2", "5", "1 Main St", "PA", "19000", "1700000000", "Me", service));
		// This job reports being offline as false rather than as a text answer.
		assertFalse(OnlineDatabaseConnector.UpdateRegistrationID(1, "15550000000", "reg", service));

		// No active network at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("No Internet", OnlineDatabaseConnector.WebInstantUpdate("15550000001", "Hello", 1, service, 0));
	}

	// Nothing listens at the server's address here: the stand-in runs only for OnlineDatabaseConnectorServerTest.
	@Test
	public void jobsGiveTheirErrorAnswersWhenTheServerCannotBeReached() throws Exception
	{
		// Each job reports an unreachable server in its own form: a WhatHappened text, a plain
		// string, false, or a different message.
		assertEquals("Error Sending Information", service.CreateAccount("user", "secret", "Pet?", "Rex", "a@mail.example", service).getString("WhatHappened"));
		assertEquals("Error Sending Information", service.UpdateFamilyLocation(1, "15550000000", "Me", service));
		assertFalse(OnlineDatabaseConnector.UpdateRegistrationID(1, "15550000000", "reg", service));
		assertEquals("Error communicating with website", OnlineDatabaseConnector.WebInstantUpdate("15550000001", "Hello", 1, service, 0));
	}
}
