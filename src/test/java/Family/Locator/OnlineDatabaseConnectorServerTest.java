/*
 * Runs OnlineDatabaseConnector's jobs against a local HTTP server process, which is started once
 * for the class and stopped after it. Each test checks both the answers and the rows the jobs left
 * in the service's SQLite tables. Every test gets a fresh service and a random username, while the
 * server's accounts live on across all tests of the run. Helpers create an account, optionally set
 * Mom up on it, and read or change the local tables through their own database connection.
 */
package Family.Locator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Each job of the service against the stand-in server, started here as the README starts it.
@RunWith(RobolectricTestRunner.class)
public class OnlineDatabaseConnectorServerTest
{
	private static final String MOM = "15550001111";
	private static final String KID = "15550002222";

	private static Process server;

	/**
	 * This is an instance field, so each test method's new instance gets its own name. A fixed
	 * name would get "Username Taken" from the second test on, because the server keeps accounts
	 * for the whole class.
	 */
	private final String username = "user-" + UUID.randomUUID();
	private OnlineDatabaseConnector service;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// OnlineDatabaseConnector.Server must carry an explicit port, because URI.getPort gives -1
		// without one.
		int port = URI.create(OnlineDatabaseConnector.Server).getPort();
		// Runs the .java file directly with Java's single-file source launcher. The relative paths
		// resolve against the working directory, so the tests must run where stubs and target both
		// exist.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FamilyLocatorServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
		// Polls the port until a connection succeeds, giving up after 201 attempts with 100 ms
		// sleeps between them, which is about 20 seconds.
		for (int tries = 0; ; tries++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				if (tries == 200)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.destroy();
		// Waiting for the process to end frees the port before the JVM moves on.
		server.waitFor();
	}

	@Before
	public void createService()
	{
		service = Robolectric.buildService(OnlineDatabaseConnector.class).create().get();
	}

	private int newAccount() throws Exception
	{
		// The service serves as its own Context, and the returned ID is the one the server
		// assigned.
		JSONObject answer = service.CreateAccount(username, "secret", "Pet?", "Rex", username + "@mail.example", service);
		assertEquals("Account Created", answer.getString("WhatHappened"));
		return answer.getInt("ID");
	}

	private int accountWithMom() throws Exception
	{
		int id = newAccount();
		// MOM already has 11 digits, so it is sent in the same form the Members rows show.
		assertEquals("Set Up", service.SetUpMe(String.valueOf(id), MOM, "Mom", service, "30").getString("WhatHappened"));
		return id;
	}

	private List<String> column(String sql)
	{
		// Opened on the service's context, so it reaches the same FamilyLocator.db file the
		// service writes and sees its rows.
		FamilyLocatorDatabase db = new FamilyLocatorDatabase(service);
		db.open();
		Cursor cursor = db.rawQuery(sql);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext())
		{
			values.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return values;
	}

	private void execSQL(String sql)
	{
		FamilyLocatorDatabase db = new FamilyLocatorDatabase(service);
		db.open();
		db.execSQL(sql);
		db.close();
	}

	@Test
	public void createAccountGivesANewAccountAndTheLoginFindsIt() throws Exception
	{
		int id = newAccount();
		JSONObject answer = service.Login(username, "secret", service);
		assertEquals("Logged In", answer.getString("WhatHappened"));
		assertEquals(id, answer.getInt("ID"));
	}

	@Test
	public void wrongPasswordAndTakenUsernameAreRefused() throws Exception
	{
		newAccount();
		assertEquals("Invalid Username or Password", service.Login(username, "wrong", service).getString("WhatHappened"));
		assertEquals("Username Taken", service.CreateAccount(username, "other", "Pet?", "Rex", "x@mail.example", service).getString("WhatHappened"));
	}

	@Test
	public void recoverFindsTheAccount() throws Exception
	{
		newAccount();
		assertEquals("Recovery Email Sent", service.Recover(username, username + "@mail.example", service).getString("WhatHappened"));
	}

	@Test
	public void setUpMeAddsAnInstalledMemberWithTheCountryCode() throws Exception
	{
		int id = newAccount();
		// The number is sent with ten digits, and the row checked below expects MOM, which is the
		// same digits with a leading 1.
		assertEquals("Set Up", service.SetUpMe(String.valueOf(id), "5550001111", "Mom", service, "30").getString("WhatHappened"));
		// Fetching the family is what brings the set-up member into the local Members table that
		// is checked next.
		assertEquals("Updated", service.UpdateFamilyLocation(id, MOM, "Mom", service));
		assertEquals(asList(MOM + " Mom 1"), column("select Number || ' ' || Name || ' ' || isInstalled from Members"));
	}

	@Test
	public void updateMyLocationKeepsItLocallyAndSendsIt() throws Exception
	{
		int id = accountWithMom();
		service.UpdateFamilyLocation(id, MOM, "Mom", service);
		assertEquals("Location Updated", service.UpdateMyLocation(id, MOM, "40.1", "-75.2", "8", "1 O'Hara St", "PA", "19000", "1700000000", "Mom", service));
		String place = "select Lat || ' ' || Long || ' ' || Accuracy || ' ' || AddressLine || ' ' || LastUpdate from Members";
		// "1 O'Hara St" is expected back as "1 OHara St", so the apostrophe must be gone from what
		// is stored.
		assertEquals(asList("40.1 -75.2 8 1 OHara St 1700000000"), column(place));
		// History keeps one Address made of AddressLine, AdminArea and PostalCode joined by
		// spaces.
		assertEquals(asList("Mom 1 OHara St PA 19000"), column("select Name || ' ' || Address from History"));

		// What reached the server comes back to a phone that has forgotten it.
		execSQL("delete from Members");
		// Members was just emptied, so the row can only come back from the server, which proves
		// the update was sent.
		service.UpdateFamilyLocation(id, MOM, "Mom", service);
		assertEquals(asList("40.1 -75.2 8 1 OHara St 1700000000"), column(place));
	}

	@Test
	public void updateFamilyLocationStoresTheFamilyOnceHoweverOftenItIsFetched() throws Exception
	{
		int id = accountWithMom();
		// Reports the Kid's place under Mom's account, and the Kid is later expected as a member
		// with isInstalled 0.
		service.UpdateMyLocation(id, KID, "41.0", "-74.0", "20", "2 Oak Ave", "NY", "10001", "1700000050", "Kid", service);
		// Cleared so that only rows written by the fetches below are counted.
		execSQL("delete from History");
		for (int fetch = 0; fetch < 2; fetch++)
		{
			assertEquals("Updated", service.UpdateFamilyLocation(id, MOM, "Mom", service));
			// Mom has isInstalled 1 and an empty Lat, hence the trailing space, and the Kid has 0
			// and 41.0. The list holds exactly one row each on both passes, so a second fetch does
			// not duplicate members.
			assertEquals(asList(MOM + " Mom 1 ", KID + " Kid 0 41.0"), column("select Number || ' ' || Name || ' ' || isInstalled || ' ' || Lat from Members order by Number"));
			// Mom has no place yet, so only the Kid's lands in History.
			assertEquals(asList(KID + " 2 Oak Ave NY 10001 1700000050"), column("select Number || ' ' || Address || ' ' || LastUpdate from History"));
		}
	}

	@Test
	public void updateAllLocationSendsMyPlaceAndStoresTheFamily() throws Exception
	{
		int id = accountWithMom();
		// Latitude and longitude go in as ints, accuracy as a float and the time as a long. They
		// come back as text such as "40712800" and "5.0".
		assertEquals("Updated", service.UpdateAllLocation(id, KID, "Kid", "2 Oak Ave", "NY", "10001", 40712800, -74006000, 5.0f, 1700000100L, service));
		// Mom's Lat, Long and Accuracy are empty, which leaves "Mom" followed by three spaces.
		assertEquals(asList(MOM + " Mom   ", KID + " Kid 40712800 -74006000 5.0"), column("select Number || ' ' || Name || ' ' || Lat || ' ' || Long || ' ' || Accuracy from Members order by Number"));
		// Only the Kid has a place, so only the Kid gets a History row.
		assertEquals(asList(KID + " 1700000100"), column("select Number || ' ' || LastUpdate from History"));
	}

	@Test
	public void deleteMemberRemovesItOnce() throws Exception
	{
		int id = accountWithMom();
		assertEquals("Member Deleted", service.DeleteMember(MOM, service, id).getString("WhatHappened"));
		// The same number a second time no longer matches a member.
		assertEquals("No Such Member", service.DeleteMember(MOM, service, id).getString("WhatHappened"));
	}

	@Test
	public void updateRegistrationIDIsAcceptedForAMemberOnly() throws Exception
	{
		int id = accountWithMom();
		assertTrue(OnlineDatabaseConnector.UpdateRegistrationID(id, MOM, "reg-mom", service));
		// KID was never set up on this account, so the registration is refused.
		assertFalse(OnlineDatabaseConnector.UpdateRegistrationID(id, KID, "reg-kid", service));
	}

	@Test
	public void webInstantUpdateReachesARegisteredMemberUntilUnRegistrationID() throws Exception
	{
		int id = accountWithMom();
		OnlineDatabaseConnector.UpdateRegistrationID(id, MOM, "reg-mom", service);
		assertEquals("Accepted", OnlineDatabaseConnector.WebInstantUpdate(MOM, "Where are you?", id, service, 0));
		assertTrue(OnlineDatabaseConnector.UnRegistrationID(id, MOM, service));
		// After unregistering, the same message gets this answer instead of "Accepted".
		assertEquals("No WebRegID", OnlineDatabaseConnector.WebInstantUpdate(MOM, "Where are you?", id, service, 0));
	}
}
