/*
 * Counts how often each person is picked and keeps those counts per account in app-private
 * storage. add raises a person's count, matching on uniqueID rather than on Person equality, and
 * getList returns people in order of highest count. serialize turns each person into JSON, passes
 * it through EncryptionProvider.encryptBase64 and writes the map to a file named from the active
 * account's name hash. deserialize reads that file back and uses the base64 check on each key to
 * choose between decrypting it and parsing it as plain JSON. Both file methods use whichever
 * account is active at the moment of the call.
 */
package nl.quanobex.telesto.planonpa.models;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.EncryptionProvider;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.model.Person;

public class MostUsedPersonMap {
	/**
	 * Used only by getOldFilename; serialize and deserialize use ENCRYPTED_FILENAME.
	 */
	private static final String FILENAME = "mostuseddata.bin";
	private static final String ENCRYPTED_FILENAME = "most_used_data.bin";
	/**
	 * Each key is the first Person instance added for its uniqueID, because later Person objects
	 * with the same uniqueID reuse the existing key.
	 */
	private final Map<Person, Integer> map;
	private final Activity context;

	public MostUsedPersonMap(Activity context) {
		this.context = context;
		map = new HashMap<Person, Integer>();
	}

	public void add(Person person) {
		Person foundPerson = null;
		// The keys are searched one by one because a match is decided by uniqueID and not by the
		// map's own key lookup. Adding the same id three times gives one entry with count 3.
		for (Person personKey : map.keySet()) {
			if (personKey.uniqueID.equals(person.uniqueID)) {
				foundPerson = personKey;
				break;
			}
		}

		if (foundPerson != null) {
			int newCount = map.get(foundPerson) + 1;
			map.put(foundPerson, newCount);
		} else {
			map.put(person, 1);
		}
	}

	public void deserialize() {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(getFilename());
			ObjectInputStream is = new ObjectInputStream(fis);

			// The map is cleared only after the file has opened and the stream header has been
			// read. If the file is missing, FileNotFoundException is thrown first and the current
			// counts stay as they are.
			map.clear();
			Map<String, Integer> powerMap = (HashMap<String, Integer>) is.readObject();

			if (powerMap != null) {
				for (String key : powerMap.keySet()) {
					Person p = null;
					Integer count = null;

					// Keys written by serialize are encrypted Base64. Keys that fail this check
					// are parsed directly as JSON, so plain JSON keys still load.
					if (EncryptionProvider.isBase64Encoded(key)) {
						p = JsonObjectSerializer.fromJson(EncryptionProvider.decryptBase64(key), Person.class);
						count = powerMap.get(key);

					} else {
						p = JsonObjectSerializer.fromJson(key, Person.class);
						count = powerMap.get(key);
					}

					map.put(p, count);
				}
			}

			is.close();

		} catch (FileNotFoundException e) {
			XLog.debug("File not found in(" + getFilename() + ")");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives the account name's hash code joined to ENCRYPTED_FILENAME, for example
	 * "12345_most_used_data.bin", or "-42_most_used_data.bin" for a negative hash. Returns null
	 * when there is no active account.
	 */
	public String getFilename() {
		Account activeAccount = PlanonAccountManager.getInstance().getActiveAccount();

		if (activeAccount == null) {
			return null;
		}

		return String.format("%s_%s", String.valueOf(activeAccount.name.hashCode()), ENCRYPTED_FILENAME);
	}

	/**
	 * Gives the same name as getFilename, but for the account passed in rather than the active
	 * one.
	 */
	public String getFilenameForAccount(Account account) {
		if (account == null) {
			return null;
		}

		return String.format("%s_%s", String.valueOf(account.name.hashCode()), ENCRYPTED_FILENAME);
	}

	public Person[] getList(int itemCount) {
		List<Map.Entry<Person, Integer>> list = new ArrayList<Map.Entry<Person, Integer>>(map.entrySet());

		// Sorts by count, highest first. Entries with equal counts keep the HashMap's iteration
		// order, which is unspecified.
		Collections.sort(list, new Comparator<Map.Entry<Person, Integer>>() {
			@Override
			public int compare(Map.Entry<Person, Integer> o1, Map.Entry<Person, Integer> o2) {
				if (o1.getValue() < o2.getValue()) {
					return 1;
				} else if (o1.getValue() > o2.getValue()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		// The array always has length itemCount, and any slots past the number of entries stay
		// null. With two people and itemCount 3 the result is [top, second, null].
		Person[] array = new Person[itemCount];
		for (int i = 0; i < itemCount && i < list.size(); ++i) {
			array[i] = list.get(i).getKey();
		}

		return array;
	}

	public String getOldFilename() {
		App app = (App) context.getApplication();
		Account activeAccount = PlanonAccountManager.getInstance().getActiveAccount();
		String oldCompositeKey = null;

		if (activeAccount == null) {
			return null;
		}

		oldCompositeKey = String.format("%s_%s", String.valueOf(activeAccount.name.hashCode()), FILENAME);

		return oldCompositeKey;
	}

	public void serialize() {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces the whole file on each call.
			fos = context.openFileOutput(getFilename(), Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);

			Map<String, Integer> serializableMap = new HashMap<String, Integer>();

			// The map written has String keys and Integer values, which is the type deserialize
			// casts to when reading.
			for (Person p : map.keySet()) {
				String personString = JsonObjectSerializer.toJson(p);
				Integer count = map.get(p);

				String encryptedPersonString = EncryptionProvider.encryptBase64(personString);

				serializableMap.put(encryptedPersonString, count);
			}

			os.writeObject(serializableMap);
			os.flush();
			os.close();

		} catch (FileNotFoundException e) {
			XLog.debug("File not found out(" + getFilename() + ")");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
