/*
 * Gives one optional treasury provider a way to supply the sales tax rate and to withdraw
 * collected tax from the market ledger. The provider is kept in a volatile field. Registration and
 * removal are synchronized, and only the registered instance may unregister itself or debit tax.
 * The rate, balance, debit and stop calls must run on the main server thread. The rate call throws
 * a state exception whose message is a translation key in two cases: the treasury mod is loaded
 * with no provider registered, or the provider fails.
 */
package pt.dorlevia.api;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import pt.dorlevia.data.MarketData;
import pt.dorlevia.domain.Currency;
import pt.dorlevia.domain.MarketLedger;

/**
 * Small public callback surface for the optional treasury sales-tax provider.
 */
public final class MarketsApi {
	public static final int API_VERSION = 1;
	public static final String TREASURY_MOD_ID = "kingdomtreasury";
	private static volatile TreasuryProvider treasury;

	private MarketsApi() {}

	public static synchronized void registerTreasury(TreasuryProvider provider) {
		Objects.requireNonNull(provider, "Treasury provider");
		// Registering the same instance again changes nothing. Registering a different one while a
		// provider is set throws.
		if (treasury != null && treasury != provider) {
			throw new IllegalStateException("A treasury provider is already registered.");
		}
		treasury = provider;
	}

	public static synchronized void unregisterTreasury(TreasuryProvider provider) {
		if (provider == null || treasury != provider) {
			throw new IllegalStateException("Only the registered treasury provider can unregister itself.");
		}
		treasury = null;
	}

	public static boolean treasuryAvailable() {
		return treasury != null;
	}

	public static int salesTaxBasisPoints(MinecraftServer server) {
		requireServerThread(server);
		TreasuryProvider provider = MarketsApi.treasury;
		if (provider == null) {
			// With no provider, the rate is 0 only if the treasury mod is absent. If the mod is
			// loaded but has not registered, the call throws instead of silently returning no tax.
			if (ModList.get().isLoaded(TREASURY_MOD_ID)) {
				throw unavailable(null);
			}
			return 0;
		}
		try {
			int basisPoints = provider.salesTaxBasisPoints(server);
			// The rate is in basis points, where 10_000 is 100% and 250 is 2.5%. An out-of-range
			// rate is thrown inside the try block, so it is wrapped into the same unavailable
			// exception.
			if (basisPoints < 0 || basisPoints > 10_000) {
				throw new IllegalArgumentException("Invalid treasury sales tax rate.");
			}
			return basisPoints;
		} catch (RuntimeException | LinkageError failure) {
			throw unavailable(failure);
		}
	}

	public static long taxBalance(MinecraftServer server, String currency) {
		requireServerThread(server);
		return MarketData.get(server).ledger.taxBalance(Currency.valueOf(currency));
	}

	public static long treasuryDebit(
			MinecraftServer server, TreasuryProvider provider, String currencyName, long amount) {
		requireServerThread(server);
		if (provider == null || provider != treasury) {
			throw new IllegalStateException("Only the registered treasury provider can transfer sales tax.");
		}
		if (amount < 1L || amount > MarketLedger.MAX_EARNINGS) {
			throw new IllegalArgumentException("Invalid sales tax transfer amount.");
		}
		// Currency.valueOf throws IllegalArgumentException for a name that is not a constant.
		Currency currency = Currency.valueOf(currencyName);
		MarketData data = MarketData.get(server);
		// The debit is applied to a copy, and the copy is swapped in only after debitTax returns.
		// If the debit throws, the stored ledger stays unchanged.
		MarketLedger next = data.ledger.copy();
		next.debitTax(currency, amount);
		data.replace(next);
		return amount;
	}

	public static void requireServerThread(MinecraftServer server) {
		if (server == null || !server.isSameThread()) {
			throw new IllegalStateException("Markets API requires the main server thread.");
		}
	}

	public static synchronized void stop(MinecraftServer server) {
		requireServerThread(server);
		// Clears the provider when the server stops, so a new server starts with no provider
		// registered.
		treasury = null;
	}

	private static IllegalStateException unavailable(Throwable cause) {
		return new IllegalStateException("gui.dorlevia.treasury_unavailable", cause);
	}

	public interface TreasuryProvider {
		int salesTaxBasisPoints(MinecraftServer server);
	}
}
