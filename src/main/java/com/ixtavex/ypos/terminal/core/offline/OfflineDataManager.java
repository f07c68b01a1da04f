/*
 * Keeps offline copies of terminal data in a small in-memory map backed by persistent settings:
 * cash drawer state, last activity and shift, current employee, clock state, floor plans, stores
 * and menu update time. Getters go through CacheAccessor, which checks memory first, falls back to
 * AppSettings, moves found values into memory and drops expired ones from both. Setters stamp an
 * expiry time and store in memory at once, then write to storage either on the handler thread or
 * immediately. Employee login data is kept separately as one JSON container in the account's user
 * data under USER_EDATA_OFFLINE. While FeatureFlags.offlineEnabled is false, cache reads return
 * null and cache writes and updateEmployeeData2 do nothing.
 */
package com.ixtavex.ypos.terminal.core.offline;

import androidx.collection.ArrayMap;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.PosAccountNotExistsException;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.models.LoginResponse;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.core.models.cache.CashDrawerSummaryCached;
import com.ixtavex.ypos.terminal.core.models.cache.CurrentEmployeeCached;
import com.ixtavex.ypos.terminal.core.models.cache.CurrentUserClockStateCached;
import com.ixtavex.ypos.terminal.core.models.cache.FloorPlansCached;
import com.ixtavex.ypos.terminal.core.models.cache.LastCashierActivityCached;
import com.ixtavex.ypos.terminal.core.models.cache.LastCashierShiftCached;
import com.ixtavex.ypos.terminal.core.models.cache.MenuUpdateCached;
import com.ixtavex.ypos.terminal.core.models.cache.OfflineEmployeeDataContainer;
import com.ixtavex.ypos.terminal.core.models.cache.StoreCached;
import com.ixtavex.ypos.terminal.core.models.cache.ValueCached;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Loads and saves offline data in persistent storage.
 * The offline data may be outdated.
 */
public class OfflineDataManager
{
	/**
	 * Created lazily by getInstance.
	 */
	private static OfflineDataManager instance;

	/**
	 * Not final, because clearOfflineData swaps in a fresh MemoryCache, dropping both the cached
	 * employee id and all entries.
	 */
	private MemoryCache memoryCache = new MemoryCache();

	private final CacheAccessor cacheAccessor = new CacheAccessor();
	/**
	 * Persisted keys that clearOfflineData removes; the list is filled once in the constructor.
	 */
	private final ArrayList<UserScopedCacheKey> cacheSettings = new ArrayList<>(5);

	public static OfflineDataManager getInstance()
	{
		OfflineDataManager localInstance = instance;

		if (localInstance == null)
		{
			synchronized (OfflineDataManager.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new OfflineDataManager();
				}
			}
		}
		return localInstance;
	}

	private OfflineDataManager()
	{
		cacheSettings.add(LastCashierActivityCached.SETTINGS);
		cacheSettings.add(LastCashierShiftCached.SETTINGS);
		cacheSettings.add(CashDrawerSummaryCached.SETTINGS);
		cacheSettings.add(CurrentEmployeeCached.SETTINGS);
		cacheSettings.add(CurrentUserClockStateCached.SETTINGS);

		final String VERSION_FOR_OFFLINE_MANAGER = "OFFLINE_MANAGER_VERSION";

		// one-time actions performed at a version up process

		final int CURRENT_VER = 1;

		// A missing version defaults to 1, which equals CURRENT_VER, so a first run clears
		// nothing. Only a stored different number triggers a clear and rewrites the version.
		int versionNo = AppSettings.getIntSetting(VERSION_FOR_OFFLINE_MANAGER, 1 /* default version */);

		if (versionNo != CURRENT_VER)
		{
			clearOfflineData(); //< reset offline data storage

			AppSettings.putIntSetting(VERSION_FOR_OFFLINE_MANAGER, CURRENT_VER);
		}
	}

	/**
	 * Please note that the returned object may be outdated.
	 */
	public OfflineEmployeeDataContainer getOfflineEmployeeData()
	{
		try
		{
			String data = PosAccount.getUserData2("USER_EDATA_OFFLINE");

			// No stored data yields a fresh empty container rather than null.
			if (Utilities.isEmptyText(data))
				return OfflineEmployeeDataContainer.newInstance();

			return JsonUtils.fromJson(data, OfflineEmployeeDataContainer.class);
		}
		catch (PosAccountNotExistsException e)
		{
			e.printStackTrace();
			// A missing account is rethrown unchecked, so callers get an exception instead of
			// empty data.
			throw new RuntimeException(e);
		}
	}

	public void reset()
	{
		clearOfflineData();
	}
	private void clearOfflineData()
	{
		PosAccount.setUserDataQuietly("USER_EDATA_OFFLINE", null); //< remove offline employee data

		// remove offline data from persistent storage

		for (UserScopedCacheKey cacheKey : cacheSettings)
		{
			String key = cacheKey.getKey();

			// Keys that come back empty are skipped.
			if (!Utilities.isEmptyText(key))
				AppSettings.clearStringSetting(key);
		}

		memoryCache = new MemoryCache();
	}

	public void updateEmployeeData2(boolean c2Enabled, String password, LoginResponse loginResponse)
	{
		if (!FeatureFlags.offlineEnabled)
			return;

		if (!c2Enabled)
			return;

		// The id is cached in memory before saving, so getEmployeeId returns it without searching
		// the stored login responses.
		memoryCache.employeeId = loginResponse.employeeId;
		// Reads the whole stored container, updates it with this login under the encoded password,
		// and writes the container back.
		saveEmployeeData(getOfflineEmployeeData().updateEmployeeData(DeviceUtils.encodePassword(password), loginResponse));
	}

	private void saveEmployeeData(OfflineEmployeeDataContainer data)
	{
		try
		{
			PosAccount.setUserData2("USER_EDATA_OFFLINE", JsonUtils.toJson(data));
		}
		catch (PosAccountNotExistsException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	public ILoginResponse getLoginResponseByPassword2(String c2Password)
	{
		// Encodes with the same DeviceUtils.encodePassword used in updateEmployeeData2, so the
		// lookup uses the same encoded form that was saved.
		return getOfflineEmployeeData().getLoginResponseByPassword(DeviceUtils.encodePassword(c2Password));
	}

	public void setCashDrawerInfo(CashDrawerInfo cdi)
	{
		cacheAccessor.putIntoCache(new CashDrawerSummaryCached(cdi), false);
	}

	public CashDrawerInfo getCashDrawerInfo()
	{
		return (CashDrawerInfo)cacheAccessor.getFromCache(CashDrawerSummaryCached.SETTINGS);
	}

	public void setLastCashierActivity(CashDrawerItem cdi)
	{
		cacheAccessor.putIntoCache(new LastCashierActivityCached(cdi), false);
	}

	public CashDrawerItem getLastCashierActivity()
	{
		return (CashDrawerItem)cacheAccessor.getFromCache(LastCashierActivityCached.SETTINGS);
	}

	public void setCurrentEmployee(Employee employee)
	{
		cacheAccessor.putIntoCache(new CurrentEmployeeCached(employee), false);
	}

	public Employee getCurrentEmployee()
	{
		return (Employee)cacheAccessor.getFromCache(CurrentEmployeeCached.SETTINGS);
	}


	public void setLastCashierShift(CashierShift shift)
	{
		cacheAccessor.putIntoCache(new LastCashierShiftCached(shift), false);
	}

	public CashierShift getLastCashierShift()
	{
		return (CashierShift)cacheAccessor.getFromCache(LastCashierShiftCached.SETTINGS);
	}

	public void setUserClockState(UserClockState shift)
	{
		cacheAccessor.putIntoCache(new CurrentUserClockStateCached(shift), false);
	}

	public UserClockState getUserClockState()
	{
		return (UserClockState)cacheAccessor.getFromCache(CurrentUserClockStateCached.SETTINGS);
	}

	public void setFloorPlans(List<FloorPlan> floorPlans, String storeId)
	{
		// Floor plans are written to storage on the calling thread. The list is first copied into
		// a new ArrayList, so later additions to or removals from the caller's list do not reach
		// the cache.
		cacheAccessor.putIntoCache(new FloorPlansCached(new ArrayList<FloorPlan>(floorPlans), storeId), true);
	}

	public List<FloorPlan> getFloorPlans(String storeId)
	{
		// Keyed per store; a store with nothing cached, or with an expired entry, returns null.
		return (List<FloorPlan>)cacheAccessor.getFromCache(FloorPlansCached.getCustomKey(storeId));
	}

	public void setStore(Store store)
	{
		// Keyed by store.id, which the storeId passed to getStore must match.
		cacheAccessor.putIntoCache(new StoreCached(store, store.id), false);
	}

	public <T> Store getStore(String storeId)
	{
		return (Store)cacheAccessor.getFromCache(StoreCached.getCustomKey(storeId));
	}

	public void setMenuUpdateTime(final DateTime dateTime)
	{
		// The write is posted to the handler, so a get right after this call may still return the
		// previous value.
		ThreadUtils.getHandler().post(() -> putMenuUpdate(dateTime));
	}

	public DateTime getMenuUpdateTime()
	{
		return (DateTime)cacheAccessor.getFromCache(MenuUpdateCached.SETTINGS);
	}

	//////////////////////////////////////////
	// Internals
	String getEmployeeId()
	{
		// Resolved lazily by matching the current access token against stored login responses. If
		// none matches, the id stays null and the search runs again on the next call.
		if (memoryCache.employeeId == null)
		{
			ILoginResponse loginResponse = getOfflineEmployeeData().getLoginResponseByAccessToken(PosAccount.getCredentials().accessToken);

			if (loginResponse != null)
				memoryCache.employeeId = loginResponse.getEmployeeId();
		}
		return memoryCache.employeeId;
	}

	private void putMenuUpdate(DateTime datetime)
	{
		cacheAccessor.putIntoCache(new MenuUpdateCached(datetime), false);
	}
	private static class MemoryCache
	{
		// Note: no thread-safe guarantee

		public String employeeId;
		public Map<String, ValueCached> entries = new ArrayMap<>(2 /* capacity */);
	}

	// warning: cheapest cache ever!
	private class CacheAccessor
	{
		private Object getFromCache(CacheKey cacheKey)
		{
			if (!FeatureFlags.offlineEnabled)
				return null;

			String key = cacheKey.getKey();

			// A null key means the entry cannot be located, so the lookup is logged and treated as
			// a miss.
			if (key == null)
			{
				AppLogger.logDebug("getFromCache omitted - provider : " + cacheKey);
				return null;
			}

			// try get from memory first

			ValueCached cachedValue = null;

			boolean fromMemory = false;

			cachedValue = memoryCache.entries.get(key);

			if (cachedValue != null)
				fromMemory = true;

			// Storage is read only on a memory miss.
			if (cachedValue == null) //< not found in memory, look for value in persistent storage
				cachedValue = (ValueCached)AppSettings.getTypedSetting(key, cacheKey.getValueType());

			if (cachedValue != null)
			{
				// A value is returned, and moved into memory if it came from storage, only while
				// unexpired. An expired one is erased from both storage and memory and reported as
				// absent.
				if (!cachedValue.isExpired())
				{
					if (!fromMemory) //< put value to memory if it has been obtained from persistent storage
						memoryCache.entries.put(key, cachedValue);

					// Returns the wrapped value v, not the ValueCached holder.
					return cachedValue.v;
				}
				else
				{
					AppSettings.setStringSetting(key, null); //< remove expired value from persistent storage
					memoryCache.entries.remove(key); //< remove expired value from the memory
				}
			}
			return null;
		}

		private void putIntoCache(ValueCached cachedValue, boolean forceSync)
		{
			if (!FeatureFlags.offlineEnabled)
				return;

			String key = cachedValue.getKey();

			if (key == null)
			{
				AppLogger.logError("OfflineManager", "putIntoCache omitted with value " + cachedValue.v + " - " + cachedValue);
				return;
			}

			// The expiry is absolute: saving at 1000 ms with a 60000 ms lifetime gives eTs 61000.
			cachedValue.eTs = Clock.currentTimeMillis() + cachedValue.getCacheLifeTime();

			// Memory is updated before the storage write, so getters see the new value even while
			// a posted write is still pending.
			memoryCache.entries.put(key, cachedValue);

			Runnable storageWrite = () -> putIntoStore(key, cachedValue);

			// Every setter here except setFloorPlans posts the write to the handler; forceSync,
			// used only by setFloorPlans, writes on the calling thread.
			if (!forceSync)
				ThreadUtils.getHandler().post(storageWrite);
			else
				storageWrite.run();
		}

		private static void putIntoStore(String key, ValueCached cachedValue)
		{
			AppSettings.setObjectSetting(key, cachedValue);
		}
	}
}
