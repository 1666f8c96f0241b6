/*
 * Base for every data record in the game. Model.init fills an instance's public fields from a
 * HashMap by reflection, with preInit and postInit hooks around that pass for subclasses. Two
 * separate static stores hold instances. Static content is read once per class from a serialized
 * file in app storage and kept both as a list and as an id-keyed map. Runtime records live in a
 * per-class id cache filled by save and read by load. Models are Observables, and update or save
 * notify observers with the string "updated".
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.os.Debug;

import com.evvetor.util.ZLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;

public class Model extends Observable implements Serializable
{
	/**
	 * Static content lists keyed by the class's full name; an entry exists only after a successful
	 * allContent load.
	 */
	private static HashMap<String, ArrayList<? extends Model>> _contents = new HashMap<String, ArrayList<? extends Model>>();
	/**
	 * Id-keyed views of the same content, built lazily by allContentDict from _contents and not
	 * rebuilt afterwards.
	 */
	private static HashMap<String, HashMap<Integer, ? extends Model>> _contentDicts = new HashMap<String, HashMap<Integer, ? extends Model>>();
	/**
	 * Runtime records keyed by simple class name, then by id; separate from static content and
	 * filled through save.
	 */
	private static HashMap<String, HashMap<Integer, Model>> _cache = new HashMap<String, HashMap<Integer, Model>>();

	public int id;
	/**
	 * The raw map passed to the last init call, kept as is for getModelData.
	 */
	private HashMap modelData;

	// let's us exclude certain fields from automatically being deserialized
	private static Set<String> emptySet = new HashSet<String>();

	// Let's subclasses blacklist certain fields from being deserialized
	protected Set<String> doNotDeserialize()
	{
		return Model.emptySet;
	}

	/**
	 * Parses timestamps of the form year-month-day, a literal T, hours:minutes:seconds and a
	 * literal Z; the static block sets GMT so those strings are read as UTC.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static
	{
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	protected void preInit(HashMap data)
	{

	}

	protected void postInit(HashMap data)
	{

	}

	public HashMap getModelData()
	{
		return modelData;
	}

	@Override
	public void deleteObserver(Observer o)
	{
		super.deleteObserver(o);
	}

	/**
	 * preInit runs before the reflective pass and postInit after it, so postInit can fill or
	 * overwrite fields the pass skips.
	 */
	public void init(HashMap data)
	{
		this.modelData = data;

		// id is set explicitly before preInit so the hook can already use it.
		if (data.containsKey("id"))
		{
			this.id = (Integer) data.get("id");
		}

		this.preInit(data);

		// getFields returns only public fields, inherited ones included, so private and non-public
		// fields are never touched here.
		for (final Field field : this.getClass().getFields())
		{
			// Each getter throws IllegalAccessException when the key is absent or unparsable; the
			// catch turns that into a skip, so the field keeps its current value.
			try
			{
				final Class<?> fieldClass = field.getType();
				final String fieldName = field.getName();

				if (this.doNotDeserialize().contains(fieldName))
				{

					continue;
				}

				if (fieldClass == int.class)
				{
					// treat each key as an instance variable
					final int value = this.getInt(fieldName, data);
					field.set(this, value);
				}
				else if (fieldClass == double.class)
				{

					final double value = this.getDouble(fieldName, data);
					field.set(this, value);
				}
				else if (fieldClass == boolean.class)
				{

					final boolean value = this.getBoolean(fieldName, data);
					field.set(this, value);
				}
				else if (fieldClass == Date.class)
				{

					final Date date = this.getDate(fieldName, data);
					field.set(this, date);
				}
				else if (Model.class.isAssignableFrom(fieldClass) || List.class.isAssignableFrom(fieldClass))
				{
					// skip sub-objects
				}
				else if (data.containsKey(fieldName))
				{

					// Any other type, such as String, Integer or HashMap, takes the raw map value
					// unconverted, and only when the key exists.
					field.set(this, data.get(fieldName));
				}
			}
			catch (final IllegalAccessException ex)
			{
				continue;
			}
		}

		this.postInit(data);
	}

	public void reload()
	{
		load(this.getClass(), this.id);
	}

	/**
	 * Re-runs init on this same instance so existing references see the new values, then notifies
	 * observers with "updated".
	 */
	public void update(HashMap data)
	{
		init(data);
		setChanged();
		notifyObservers("updated");
	}

	public static String getContentName(Class<? extends Model> klass)
	{
		// Lowercased simple name plus s: Ability gives abilitys and Item gives items.
		return String.format("%ss", klass.getSimpleName().toLowerCase());
	}

	public static String filenameForContent(Class<? extends Model> klass)
	{
		// Example: Component maps to components.serialized, which allContent opens from
		// app-private file storage.
		return String.format("%s.serialized", getContentName(klass));
	}

	public static <M extends Model> ArrayList<M> allContent(final Context context, final Class<M> klass)
	{
		// Loads at most once per class after success; a failed load prints the exception, caches
		// nothing and returns null, and the next call retries.
		if (!_contents.containsKey(klass.getName()))
		{
			FileInputStream fis = null;
			try
			{
				fis = context.openFileInput(filenameForContent(klass));
				final ArrayList<Model> out = new ArrayList<Model>();
				final ObjectInputStream ois = new ObjectInputStream(fis);

				// The file holds one serialized List of HashMaps; each map becomes a fresh
				// instance of klass through its no-argument constructor and init.
				for (final HashMap hashmap : (List<HashMap>) ois.readObject())
				{
					final Model model = klass.newInstance();
					model.init(hashmap);
					out.add(model);
				}
				ois.close();
				// Stored only after every record has been built, so a partial read is never
				// cached.
				_contents.put(klass.getName(), out);
				Calendar.getInstance().getTimeInMillis();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed even after a read failure, and errors while closing are
				// ignored.
				try
				{
					if (fis != null)
						fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		Debug.stopMethodTracing();
		return (ArrayList<M>) _contents.get(klass.getName());
	}

	public static HashMap<Integer, Model> allContentDict(final Context context, final Class<? extends Model> klass)
	{
		// Built once from allContent and then reused; if ids repeat, the last record with that id
		// wins.
		HashMap<Integer, Model> out = (HashMap<Integer, Model>) _contentDicts.get(klass.getName());

		if (out == null)
		{
			out = new HashMap<Integer, Model>();
			for (final Model model : allContent(context, klass))
			{
				out.put(model.id, model);
			}
			_contentDicts.put(klass.getName(), out);
			return out;
		}
		else
		{
			return out;
		}
	}

	public static <M extends Model> M contentForKey(Context context, Class<M> klass, Integer key)
	{
		// Returns null when no record has that key; find below does the same lookup with a
		// primitive id.
		return (M) allContentDict(context, klass).get(key);
	}

	public static <M extends Model> M find(Context context, Class<M> klass, int id)
	{
		HashMap<Integer, Model> contentDict = allContentDict(context, klass);
		return (M) contentDict.get(id);
	}

	public static <M extends Model> M load(Class<M> klass, int id)
	{
		// Reads only the runtime cache, never the content files; an unseen class gets an empty map
		// registered, and the result is null.
		HashMap<Integer, Model> hash = _cache.get(klass.getSimpleName());
		if (hash == null)
		{
			hash = new HashMap<Integer, Model>();
			_cache.put(klass.getSimpleName(), hash);
		}
		return (M) hash.get(id);
	}

	public static ArrayList<? extends Model> loads(Class<? extends Model> klass, ArrayList<Integer> ids)
	{
		ArrayList<Model> result = new ArrayList<Model>();
		// Keeps the order of ids, and ids not in the cache produce null entries.
		for (int i : ids)
		{
			result.add(Model.load(klass, i));
		}
		return result;
	}

	// used to access the save-caches directly
	// should only be used if you know what you're doing
	public static HashMap<Integer, Model> getCache(Class<? extends Model> klass)
	{

		// Returns the live map, so writes go straight into the cache without notifying observers.
		HashMap<Integer, Model> hash = _cache.get(klass.getSimpleName());
		if (hash == null)
		{
			hash = new HashMap<Integer, Model>();
			_cache.put(klass.getSimpleName(), hash);
		}
		return hash;
	}

	// This function will go away
	public static void save(int id, Model model)
	{
		ZLog.e(Model.class, "!!! DEPRECATION WARNING !!!  This method will be removed");
		// Stores the model under the given id rather than model.id, replacing any earlier entry,
		// then notifies observers.
		HashMap<Integer, Model> hash = Model.getCache(model.getClass());
		hash.put(id, model);
		model.setChanged();
		model.notifyObservers("updated");
	}

	@Override
	public void setChanged()
	{

		// Made public because Observable declares setChanged protected; this lets other classes
		// mark a model changed before notifyObservers.
		super.setChanged();
	}

	public static <M extends Model> M save(Class<M> klass, HashMap data)
	{
		HashMap<Integer, Model> hash = Model.getCache(klass);
		Model model = null;
		Integer id = (Integer) data.get("id");

		// An existing record is updated in place and keeps its observers, while a new one is
		// created and cached with no notification. Example: two saves with id 5 yield one
		// instance, and only the second call fires "updated".
		if (id != null)
		{
			model = hash.get(id);
			if (model != null)
			{
				model.update(data);
			}
			else
			{
				try
				{
					model = klass.newInstance();
					model.init(data);
					hash.put(id, model);
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Without an id nothing is cached and null is returned.
			ZLog.e(klass, String.format("ERROR: Tried to save a model without an id!  Doing nothing. Data: %s", data));
		}

		return (M) model;
	}

	public static void delete(Class<? extends Model> klass, int id)
	{

		HashMap<Integer, Model> cache = getCache(klass);
		if (cache.containsKey(id))
		{
			// Observers are detached before removal so they stop receiving updates from the
			// dropped instance.
			Model aModel = cache.get(id);
			aModel.deleteObservers();
			cache.remove(id);
		}
	}

	public static void deleteAll(Class<? extends Model> klass)
	{

		HashMap<Integer, Model> cache = getCache(klass);
		// Unlike delete, this clears entries without detaching their observers.
		cache.clear();
	}

	public static <M extends Model> ArrayList<M> saveArray(Class<M> klass, List<HashMap> data)
	{
		ArrayList<M> out = new ArrayList<M>();
		for (final HashMap d : data)
		{
			// Each entry goes through save, so an entry without an id adds null to the output.
			final Model m = Model.save(klass, d);
			out.add((M) m);
		}

		return out;
	}

	public static <M extends Model> List<M> getCachedModels(Class<M> klass)
	{
		// A copy of the values, so callers can iterate while the cache changes; order follows the
		// HashMap, not ids or insertion.
		return new ArrayList(Model.getCache(klass).values());
	}

	// parsers
	protected String getString(String key, HashMap data) throws IllegalAccessException
	{

		// Throws when the key is missing, like the other parsers, so a caller such as init can
		// skip the field.
		final String value = (String) data.get(key);
		if (value == null)
		{
			throw new IllegalAccessException();
		}
		return value;
	}

	protected int getInt(String key, HashMap data) throws IllegalAccessException
	{

		Object value = data.get(key);
		if (value == null)
		{

			throw new IllegalAccessException();
		}

		// Integers pass through, Doubles are truncated (3.9 gives 3), and any other type yields 0.
		return (value instanceof Integer) ? (Integer) value : (value instanceof Double) ? ((Double) value).intValue() : 0;
	}

	protected boolean getBoolean(String key, HashMap data) throws IllegalAccessException
	{

		final Boolean value = (Boolean) data.get(key);
		if (value == null)
		{

			throw new IllegalAccessException();
		}

		return value != null ? value.booleanValue() : false;
	}

	protected double getDouble(String key, HashMap data) throws IllegalAccessException
	{

		final Object value = data.get(key);
		if (value == null)
		{

			throw new IllegalAccessException();
		}
		// Goes through toString, so an Integer 5 becomes 5.0 and a numeric String such as "2.5"
		// also parses.
		return new Double(value.toString());
	}

	protected Date getDate(String key, HashMap data) throws IllegalAccessException
	{

		Date date;
		final String value = (String) data.get(key);
		if (value == null)
		{

			throw new IllegalAccessException();
		}
		try
		{
			// Parse failures also become IllegalAccessException, so a malformed timestamp leaves
			// the Date field as it was.
			date = formatter.parse(value);
			return date;
		}
		catch (final ParseException e)
		{

			throw new IllegalAccessException();
		}
	}
}
