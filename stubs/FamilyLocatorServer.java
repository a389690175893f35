// Stand-in for the app's own web server (information.php and Send.php), which can't be had here:
// accounts, families and push registrations kept in memory, served on 127.0.0.1 only.
// The push service is not rebuilt: a message that would be pushed is printed instead.
// Start: java stubs/FamilyLocatorServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FamilyLocatorServer
{
	// What a member object of the family holds, in the order it is sent.
	static final String[] FIELDS = { "Number", "Name", "Lat", "Long", "Accuracy", "AddressLine", "AdminArea", "PostalCode", "LastUpdate", "isInstalled" };

	static class Account
	{
		final String id;
		final Map<String, String> details;
		final Map<String, Map<String, String>> members = new LinkedHashMap<>();

		Account(String id, Map<String, String> details)
		{
			this.id = id;
			this.details = details;
		}
	}

	static final Map<String, Account> accounts = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/information.php", e -> answer(e, information(form(e))));
		server.createContext("/Send.php", e -> answer(e, send(form(e))));
		server.start();
		System.out.println("FamilyLocatorServer listening on 127.0.0.1:" + args[0]);
	}

	static String information(Map<String, String> f)
	{
		String what = f.get("WhatToDo");
		if ("Create".equals(what))
		{
			if (byUsername(f.get("Username")) != null)
			{
				return status("Username Taken", "");
			}
			String id = String.valueOf(accounts.size() + 1);
			accounts.put(id, new Account(id, f));
			return status("Account Created", id);
		}
		if ("Login".equals(what))
		{
			Account a = byUsername(f.get("Username"));
			return (a != null) && Objects.equals(f.get("Password"), a.details.get("Password")) ? status("Logged In", a.id) : status("Invalid Username or Password", "");
		}
		if ("Recover".equals(what))
		{
			Account a = byUsername(f.get("Username"));
			return (a != null) && Objects.equals(f.get("EmailAddress"), a.details.get("EmailAddress")) ? status("Recovery Email Sent", "") : status("No Account Matches", "");
		}
		Account a = accounts.get(f.get("ID"));
		if (a == null)
		{
			return "RegisterID".equals(what) || "UnRegisterID".equals(what) ? "Invalid ID" : status("Invalid ID", "");
		}
		switch (String.valueOf(what))
		{
			case "SetUpMe":
				Map<String, String> me = member(a, f.get("Number"));
				me.put("Name", f.get("Name"));
				me.put("isInstalled", "1");
				me.put("TimeLeft", f.get("TimeLeft"));
				return status("Set Up", "");
			case "ManualUpdateMyLocation":
				storeLocation(a, f);
				return status("Location Updated", "");
			case "AutoUpdate":
				storeLocation(a, f);
				return family(a);
			case "NewAutoUpdate":
				return family(a);
			case "DeleteMember":
				return status(a.members.remove(number(f.get("Number"))) != null ? "Member Deleted" : "No Such Member", "");
			case "RegisterID":
				Map<String, String> member = a.members.get(number(f.get("MyNumber")));
				if (member == null)
				{
					return "Rejected";
				}
				member.put("RegistrationID", f.get("RegistrationID"));
				return "Accepted";
			case "UnRegisterID":
				a.members.getOrDefault(number(f.get("MyNumber")), new HashMap<>()).remove("RegistrationID");
				return "Removed";
			default:
				return status("Unknown Request", "");
		}
	}

	static String send(Map<String, String> f)
	{
		Account a = accounts.get(f.get("ID"));
		if (a == null)
		{
			return "Invalid ID";
		}
		Map<String, String> to = a.members.get(number(f.get("To")));
		String registration = (to == null) ? null : to.get("RegistrationID");
		if (registration == null)
		{
			return "No WebReg ID";
		}
		System.out.println("push to " + registration + ": " + f.get("Information"));
		return "Accepted";
	}

	static void storeLocation(Account a, Map<String, String> f)
	{
		Map<String, String> m = member(a, f.get("Number"));
		for (String field : FIELDS)
		{
			if (!field.equals("Number") && !field.equals("isInstalled"))
			{
				m.put(field, f.get(field));
			}
		}
	}

	// The member of that number, added with empty fields, not installed, where it is new.
	static Map<String, String> member(Account a, String number)
	{
		return a.members.computeIfAbsent(number(number), n -> {
			Map<String, String> m = new HashMap<>();
			for (String field : FIELDS)
			{
				m.put(field, "");
			}
			m.put("Number", n);
			m.put("isInstalled", "0");
			return m;
		});
	}

	// Ten-digit numbers are kept with a leading 1, the country code.
	static String number(String number)
	{
		return (number != null) && number.matches("\\d{10}") ? "1" + number : number;
	}

	static Account byUsername(String username)
	{
		for (Account a : accounts.values())
		{
			if (Objects.equals(a.details.get("Username"), username))
			{
				return a;
			}
		}
		return null;
	}

	static String status(String whatHappened, String id)
	{
		return "[{\"WhatHappened\":" + quote(whatHappened) + (id.isEmpty() ? "" : ",\"ID\":" + quote(id)) + "}]";
	}

	static String family(Account a)
	{
		StringBuilder sb = new StringBuilder("[{\"WhatHappened\":\"Updated\"}");
		for (Map<String, String> m : a.members.values())
		{
			sb.append(",{");
			for (String field : FIELDS)
			{
				sb.append(field.equals(FIELDS[0]) ? "" : ",").append(quote(field)).append(':').append(quote(m.get(field)));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray())
		{
			if ((c == '"') || (c == '\\'))
			{
				sb.append('\\').append(c);
			}
			else if ((c < 0x20) || (c > 0x7e))
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	// The POSTed form, URL-encoded in ISO-8859-1 as the client sends it; a field sent without a value is left out.
	static Map<String, String> form(HttpExchange e) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		return form;
	}

	static void answer(HttpExchange e, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		e.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
		e.sendResponseHeaders(200, bytes.length);
		e.getResponseBody().write(bytes);
		e.close();
	}
}
