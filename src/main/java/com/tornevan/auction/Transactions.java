/*
 * Turns chat lines into a newest-first log of money received and spent, and keeps it in a JSON
 * file in the config directory. parseChatLine normalizes a line and reads any tax suffix. It then
 * tries incoming payments, outgoing payments, purchases and finally bare signed amounts, stopping
 * at the first match. Each match goes through addTransactionWithTax, which filters small amounts,
 * prepends the entry, trims the list and rewrites the file. The list is loaded lazily on first
 * use, and getTotals sums only entries stamped at or after the session start held in ClientSettings.
 */
package com.tornevan.auction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tornevan.TorneVanClient;
import com.tornevan.hud.ClientSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Transaction log: incoming and outgoing payment lines and purchases parsed from chat are recorded
 * with the counterparty's name or a label. Persisted to config.
 */
public final class Transactions {

    /**
     * The whole log is rewritten to this file after every change, so the file keeps the same
     * newest-first order as the in-memory list.
     */
    private static final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("tornevan-transactions.json");
    private static final Gson gson = new GsonBuilder().create();
    /**
     * Cap on stored entries; once it is exceeded, the oldest entries at the end of the list are
     * dropped.
     */
    private static final int MAX_ENTRIES = 5000;

    // The money capture allows decimals ("$1.50"), commas and k/m/b/t suffixes.
    static final String AMOUNT_PATTERN = "\\$?\\s*(?<amount>[0-9][0-9,]*(?:\\.[0-9]+)?[kmbt]?)\\b";
    /**
     * Player-style name: an optional leading dot, then 2 to 16 letters, digits or underscores.
     */
    static final String NAME_PATTERN = "(?<name>\\.?[A-Za-z0-9_]{2,16})";
    /**
     * Free-text label of 1 to 32 characters, matched lazily so it ends at the first " for " that
     * lets the rest succeed; in "You bought 5x Cobblestone for $20" the count is consumed
     * separately and the name is "Cobblestone".
     */
    private static final String ANY_NAME_PATTERN = "(?<name>.{1,32}?)";

    /**
     * Outgoing payments to a named player; each is anchored at the line start and
     * case-insensitive, and they are tried in order with the first match winning.
     */
    private static final List<Pattern> PAYMENT_PATTERNS = List.of(
            // "You paid Steve $5,000"
            Pattern.compile("^you (?:have )?(?:just )?(?:paid|sent|gave) " + NAME_PATTERN + " " + AMOUNT_PATTERN, Pattern.CASE_INSENSITIVE),
            // "You sent $5,000 dollars to Steve"
            Pattern.compile("^you (?:have )?(?:just )?(?:paid|sent|gave) " + AMOUNT_PATTERN + "(?: dollars| coins| money)? to " + NAME_PATTERN, Pattern.CASE_INSENSITIVE),
            // "- $5,000 to Steve"
            Pattern.compile("^-\\s*" + AMOUNT_PATTERN + " (?:to|for) " + NAME_PATTERN, Pattern.CASE_INSENSITIVE),
            // "$5,000 has been sent to Steve"
            Pattern.compile("^" + AMOUNT_PATTERN + " (?:has been |was )?(?:sent|paid|given) to " + NAME_PATTERN, Pattern.CASE_INSENSITIVE)
    );

    // Purchase lines - money spent from the account, labelled by the item when one is given.
    private static final List<Pattern> PURCHASE_PATTERNS = List.of(
            // "You bought 5x Cobblestone for $20"
            Pattern.compile("^you (?:have )?(?:just )?(?:bought|purchased) (?:[0-9,]+\\s*x?\\s*)?" + ANY_NAME_PATTERN + " for " + AMOUNT_PATTERN, Pattern.CASE_INSENSITIVE),
            // "You have just spent $150 on factions"
            Pattern.compile("^you (?:have )?(?:just )?spent " + AMOUNT_PATTERN + "(?: on (?<name>.{1,40}))?", Pattern.CASE_INSENSITIVE),
            // "You just paid $49 dollars for Essentials X"  /  "You paid $49 for ..."
            Pattern.compile("^you (?:have )?(?:just )?paid " + AMOUNT_PATTERN + "(?: dollars| coins| money)?(?: for (?<name>.{1,40}))?$", Pattern.CASE_INSENSITIVE),
            // "$20 was withdrawn from your Balance"
            Pattern.compile("^" + AMOUNT_PATTERN + " (?:was |has been )?(?:withdrawn|taken|removed|deducted|charged)(?: from your (?<name>[A-Za-z ]{1,20}))?", Pattern.CASE_INSENSITIVE)
    );

    /**
     * Newest entry is at index 0, and getTotals relies on this order to stop early; it is read and
     * changed inside the synchronized methods.
     */
    private static final List<Transaction> transactions = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or unreadable file is never retried and the log
     * then starts from whatever was read.
     */
    private static boolean loaded = false;

    private Transactions() {
    }

    // --- Reading ---

    public static synchronized List<Transaction> getTransactions() {
        // Returns a snapshot copy, so callers can iterate while new chat lines are being recorded.
        loadTransactions();
        return Collections.unmodifiableList(new ArrayList<>(transactions));
    }

    /** Session baseline; a new session is started when none is set yet. */
    public static long getSessionStart() {
        // Zero or a negative value means no session is recorded yet, so the first call starts one
        // at the current time.
        if (ClientSettings.sessionStart <= 0) resetSession();
        return ClientSettings.sessionStart;
    }

    /** Start a fresh session: all session-scoped totals/views count from now. */
    public static void resetSession() {
        // Persisted through ClientSettings so the baseline survives a restart; from then on, totals
        // exclude every entry stamped before this moment.
        ClientSettings.sessionStart = System.currentTimeMillis();
        ClientSettings.save();
    }

    /** Session-scoped totals: [0]=$ received, [1]=$ sent, [2]=$ taxes paid - only entries at/after the session baseline. */
    public static synchronized long[] getTotals() {
        loadTransactions();
        long start = getSessionStart();
        long inSum = 0;
        long outSum = 0;
        long tax = 0;
        for (Transaction t : transactions) {
            // Stops at the first older entry instead of skipping it, because entries are always
            // prepended with the current time; with start 1000 and stamps 1500, 1200, 900, only
            // 1500 and 1200 are counted.
            if (t.at() < start) break; // list is newest-first; rest is older (persisted history)
            tax += t.tax();
            // Amounts are already tax-adjusted by parseChatLine, so tax is summed as its own total
            // rather than subtracted again.
            if (t.received()) inSum += t.amount(); else outSum += t.amount();
        }
        return new long[]{inSum, outSum, tax};
    }

    /**
     * Empties the log and at once overwrites the file with an empty list.
     */
    public static synchronized void clear() {
        transactions.clear();
        saveTransactions();
    }

    // --- Recording ---

    // Standalone signed totals: "+$10k" / "$10k" = received, "-$10,500" = sent, each may end with the tax suffix.
    private static final Pattern SALE_PATTERN = Pattern.compile("^\\+?\\s*\\$\\s*(?<amount>[0-9][0-9,]*(?:\\.[0-9]+)?[kmbt]?)\\s*(?:\\([^)]*tax\\s*\\))?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only a whole line made of a minus sign, a required dollar sign, an amount and an
     * optional tax suffix; unlike AMOUNT_PATTERN, the dollar sign is not optional.
     */
    private static final Pattern SPEND_PATTERN = Pattern.compile("^-\\s*\\$\\s*(?<amount>[0-9][0-9,]*(?:\\.[0-9]+)?[kmbt]?)\\s*(?:\\([^)]*tax\\s*\\))?\\s*$", Pattern.CASE_INSENSITIVE);

    /** Parse the tax amount from a "(500$ tax)" / "(+1.665k$ tax)" suffix ("$" after or before the amount); 0 when no tax. */
    private static final Pattern TAX_PATTERN = Pattern.compile("\\(\\s*[+-]?\\s*\\$?\\s*(?<tax>[0-9][0-9,]*(?:\\.[0-9]+)?[kmbt]?)\\s*\\$?\\s*tax\\s*\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Any parse failure yields 0, so a malformed tax suffix never blocks recording of the
     * transaction itself.
     */
    private static long taxOf(String text) {
        try {
            Matcher m = TAX_PATTERN.matcher(text);
            return m.find() ? Auctions.parseAmount(m.group("tax").replace(" ", "")) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
    /** Apply the tax to a displayed amount: received amounts lose it (not below 0), sent amounts gain it. */
    private static long applyTax(long amount, boolean received, long tax) {
        // Example: received 10,000 with 500 tax is logged as 9,500, and sent 10,000 with 500 tax
        // as 10,500; a tax larger than a received amount gives 0, which addTransactionWithTax then
        // discards.
        if (tax <= 0) return amount;
        return received ? Math.max(0L, amount - tax) : amount + tax;
    }

    /**
     * Records at most one entry per line, since every branch returns after its first match;
     * matching runs on the normalized text, while debugLog gets the original line.
     */
    public static void parseChatLine(String plain) {
        String text = Auctions.normalize(plain);
        // Tax is read once from the whole line and applied to whichever branch matches.
        long tax = taxOf(text);

        // Incoming payments are checked first, then outgoing payments, then purchases.
        Matcher in = Auctions.matchIncoming(text);
        // Incoming lines take priority, so a line that also fits an outgoing or purchase pattern
        // is logged as received.
        if (in != null) {
            long amt = Auctions.parseAmount(in.group("amount").replace(" ", ""));
            debugLog(plain, in.group("amount"), amt, true, "IN");
            addTransactionWithTax(in.group("name"), applyTax(amt, true, tax), true, tax);
            return;
        }

        // Payments come before purchases so that "You paid Steve $5" is credited to the player;
        // "You paid $49 for X" fails these, because a name cannot start with "$", and falls
        // through to the purchase list.
        for (Pattern p : PAYMENT_PATTERNS) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                long amt = Auctions.parseAmount(m.group("amount").replace(" ", ""));
                debugLog(plain, m.group("amount"), amt, false, "OUT-pay");
                addTransactionWithTax(m.group("name"), applyTax(amt, false, tax), false, tax);
                return;
            }
        }

        for (Pattern p : PURCHASE_PATTERNS) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                String item = m.group("name");
                // A missing or blank item group, as in "You just spent $150" with no " on ...", is
                // labelled "Purchase".
                String label = (item == null || item.isBlank()) ? "Purchase" : item.trim();
                long amt = Auctions.parseAmount(m.group("amount").replace(" ", ""));
                debugLog(plain, m.group("amount"), amt, false, "OUT-buy");
                addTransactionWithTax(label, applyTax(amt, false, tax), false, tax);
                return;
            }
        }

        // Fallbacks: a standalone amount in a sale/purchase total.
        Matcher sale = SALE_PATTERN.matcher(text);
        // Bare amounts have no name and go through the burst guard, so the same total seen again
        // within 2 seconds is counted once; a leading plus or no sign counts as received.
        if (sale.find()) {
            long amt = Auctions.parseAmount(sale.group("amount").replace(" ", ""));
            debugLog(plain, sale.group("amount"), amt, true, "IN-sale");
            recordThrottledWithTax(applyTax(amt, true, tax), "Sale", true, tax);
            return;
        }
        // Reached only when nothing earlier matched; a line that fits neither pattern records
        // nothing.
        Matcher spend = SPEND_PATTERN.matcher(text);
        if (spend.find()) {
            long amt = Auctions.parseAmount(spend.group("amount").replace(" ", ""));
            debugLog(plain, spend.group("amount"), amt, false, "OUT-spend");
            recordThrottledWithTax(applyTax(amt, false, tax), "Purchase", false, tax);
        }
    }

    /** Append a line to config/tornevan-transactions-debug.txt showing the raw amount group, its parsed value and the chat line. */
    private static final Path debugFile = FabricLoader.getInstance().getConfigDir().resolve("tornevan-transactions-debug.txt");
    /**
     * Runs for every matched line whatever the settings. The file is deleted once it passes 256
     * KiB and then starts over, and any I/O error is swallowed so logging never interrupts
     * recording.
     */
    private static void debugLog(String rawLine, String amountGroup, long parsed, boolean received, String kind) {
        try {
            if (Files.exists(debugFile) && Files.size(debugFile) > 256 * 1024) Files.deleteIfExists(debugFile); // bound size
            String line = LocalTime.now().withNano(0)
                    + "  " + kind
                    + "  " + (received ? "+" : "-") + Auctions.formatAmount(parsed)
                    + " (raw amount=\"" + amountGroup + "\" -> " + parsed + ")"
                    + "  | line: " + (rawLine == null ? "" : rawLine.trim())
                    + System.lineSeparator();
            Files.writeString(debugFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    // Burst guard: the same amount seen again within 2s is counted once.
    private static long lastAmt;
    /**
     * Shared by all throttled calls; lastAmt starts at 0, which never suppresses anything because
     * non-positive amounts are rejected first.
     */
    private static long lastAt = 0L;
    private static synchronized void recordThrottled(long amount, String label, boolean received) {
        recordThrottledWithTax(amount, label, received, 0L);
    }
    /**
     * Compares tax-adjusted amounts, and lastAt moves only when an entry passes the guard.
     * Example: 500 at 0 ms is recorded, 500 at 1500 ms is dropped, and 500 at 2100 ms is recorded
     * because lastAt still holds 0.
     */
    private static synchronized void recordThrottledWithTax(long amount, String label, boolean received, long tax) {
        long now = System.currentTimeMillis();
        // Suppress an identical-amount echo within 2s.
        if (amount <= 0 || (amount == lastAmt && now - lastAt < 2000)) return;
        lastAmt = amount; lastAt = now;
        addTransactionWithTax(label, amount, received, tax);
    }

    /** If a chat line is an incoming or outgoing payment line, return the amount; else -1. */
    public static long matchAmount(String plain) {
        try {
            String text = Auctions.normalize(plain);
            Matcher in = Auctions.matchIncoming(text);
            if (in != null) return Auctions.parseAmount(in.group("amount").replace(" ", ""));
            for (Pattern p : PAYMENT_PATTERNS) {
                Matcher m = p.matcher(text);
                if (m.find()) return Auctions.parseAmount(m.group("amount").replace(" ", ""));
            }
            return -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    public static synchronized void addTransaction(String player, long amount, boolean received) {
        addTransactionWithTax(player, amount, received, 0L);
    }

    public static synchronized void addTransactionWithTax(String player, long amount, boolean received, long tax) {
        // Zero and negative amounts are never stored.
        if (amount <= 0) return;
        // "Hide <= amount" filter. Drops small payments entirely.
        if (ClientSettings.hideSmall && !ClientSettings.hideSmallStr.isBlank()) {
            long thr = 0L;
            try { thr = Auctions.parseAmount(ClientSettings.hideSmallStr); } catch (Exception ignored) {}
            if (thr > 0 && amount <= thr) return;
        }
        // Loaded before prepending, so history read from the file ends up behind the new entry
        // rather than being replaced by it.
        loadTransactions();
        // Stamped with the current time rather than any time from the chat line, and a negative
        // tax is stored as 0.
        transactions.add(0, new Transaction(System.currentTimeMillis(), player, amount, received, Math.max(0L, tax)));
        while (transactions.size() > MAX_ENTRIES) {
            transactions.remove(transactions.size() - 1);
        }
        // Every recorded entry rewrites the whole file.
        saveTransactions();
    }

    // --- Persistence ---

    private static void loadTransactions() {
        if (loaded) return;
        loaded = true;

        if (!Files.exists(configFile)) return;
        try (BufferedReader r = Files.newBufferedReader(configFile)) {
            // Gson fills each entry's final fields by reflection; entries with no player are
            // skipped, and a null result, such as from an empty file, leaves the list empty.
            List<Transaction> saved = gson.fromJson(r, new TypeToken<List<Transaction>>() { }.getType());
            if (saved != null) {
                for (Transaction t : saved) {
                    if (t == null || t.player() == null) continue;
                    transactions.add(t);
                }
            }
        } catch (Exception e) {
            // Read errors are logged and not rethrown; the in-memory list stays as it was when the
            // error occurred.
            TorneVanClient.LOGGER.warn("Could not read {}", configFile, e);
        }
    }

    /**
     * Writes the list in its current order and replaces the file; failures are only logged, and
     * the in-memory list is kept.
     */
    private static void saveTransactions() {
        try {
            Files.createDirectories(configFile.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(configFile)) {
                gson.toJson(transactions, w);
            }
        } catch (Exception e) {
            TorneVanClient.LOGGER.warn("Could not save {}", configFile, e);
        }
    }

    /**
     * Immutable log entry whose field names are the JSON keys in the saved file, so renaming a
     * field loses that value for entries saved before.
     */
    public static final class Transaction {
        /**
         * Epoch milliseconds at recording, compared against the session start.
         */
        private final long at;
        /**
         * Counterparty name or a label such as "Purchase" or "Sale".
         */
        private final String player;
        /**
         * Already tax-adjusted, and always positive when created through addTransactionWithTax.
         */
        private final long amount;
        private final boolean received;
        private final long tax; // taxes paid on this transaction (0 when untaxed)

        Transaction(long at, String player, long amount, boolean received) {
            this(at, player, amount, received, 0L);
        }

        Transaction(long at, String player, long amount, boolean received, long tax) {
            this.at = at;
            this.player = player;
            this.amount = amount;
            this.received = received;
            this.tax = tax;
        }

        public long at() {
            return at;
        }

        public String player() {
            return player;
        }

        public long amount() {
            return amount;
        }

        public boolean received() {
            return received;
        }

        public long tax() {
            return tax;
        }
    }
}
