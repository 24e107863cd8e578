/*
 * Money text and the chat auction. parseAmount reads amounts such as "$1,500", "1.5k" or "2B" and
 * gives 0 for anything else; the format methods write them back in short form. normalize and clean
 * strip colour codes and extra spaces from a raw chat line, and matchIncoming / matchBid find a
 * payment made to the player in it. An auction is started from the form values in ClientSettings,
 * takes every higher incoming payment as a bid through onChatLine, ends on its own when its timer
 * runs out and is still returned by getActiveAuction for a while after that, so the auction cape
 * can show the winner.
 */
package com.tornevan.auction;

import com.tornevan.hud.ClientSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Amount parsing and formatting, chat payment matching and the one running auction.
 */
public final class Auctions {

    // The money capture and the player-style name of Transactions' payment patterns.
    private static final String AMOUNT_PATTERN = Transactions.AMOUNT_PATTERN;
    private static final String NAME_PATTERN = Transactions.NAME_PATTERN;

    /**
     * Incoming payments from a named player, the mirror of Transactions' outgoing payment
     * patterns; each is anchored at the line start and case-insensitive, and the first match wins.
     */
    private static final List<Pattern> INCOMING_PATTERNS = List.of(
            // "Steve paid you $5,000"
            Pattern.compile("^" + NAME_PATTERN + " (?:has )?(?:just )?(?:paid|sent|gave) you " + AMOUNT_PATTERN, Pattern.CASE_INSENSITIVE),
            // "You received $5,000 dollars from Steve"
            Pattern.compile("^you (?:have )?(?:just )?(?:received|got) " + AMOUNT_PATTERN + "(?: dollars| coins| money)? from " + NAME_PATTERN, Pattern.CASE_INSENSITIVE),
            // "+ $5,000 from Steve"
            Pattern.compile("^\\+\\s*" + AMOUNT_PATTERN + " (?:from|by) " + NAME_PATTERN, Pattern.CASE_INSENSITIVE),
            // "$5,000 has been received from Steve"
            Pattern.compile("^" + AMOUNT_PATTERN + " (?:has been |was )?(?:received|paid to you|sent to you) (?:from|by) " + NAME_PATTERN, Pattern.CASE_INSENSITIVE)
    );

    // What is left of an amount once "$", commas and spaces are gone: digits, decimals, suffix.
    private static final Pattern PLAIN_AMOUNT = Pattern.compile("^(?<num>[0-9]+(?:\\.[0-9]+)?)(?<suffix>[kmbt]?)$", Pattern.CASE_INSENSITIVE);
    // Legacy colour and format codes ("§a", "§l") that some servers still send in plain text.
    private static final Pattern FORMAT_CODES = Pattern.compile("\u00A7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    /**
     * An ended auction is still returned this long, so the cape can show the winner's name and
     * scroll a long one across at least once.
     */
    private static final long SHOW_AFTER_END_MS = 10_000L;

    /**
     * The last auction started, or null; replaced by start(). getActiveAuction stops returning it
     * once it has been over for SHOW_AFTER_END_MS.
     */
    private static volatile Auction active;

    private Auctions() {
    }

    // --- Amounts ---

    /**
     * "5,000", "$1.5k", "2B", "1t" and the like as a whole number (decimals below one are cut
     * off); anything that is not an amount gives 0, and nothing throws. Amounts past the range of
     * a long give Long.MAX_VALUE.
     */
    public static long parseAmount(String text) {
        if (text == null) return 0L;
        String s = text.replace("$", "").replace(",", "").replace(" ", "").trim();
        Matcher m = PLAIN_AMOUNT.matcher(s);
        if (!m.matches()) return 0L;
        long unit = switch (m.group("suffix").toLowerCase(Locale.ROOT)) {
            case "k" -> 1_000L;
            case "m" -> 1_000_000L;
            case "b" -> 1_000_000_000L;
            case "t" -> 1_000_000_000_000L;
            default -> 1L;
        };
        BigDecimal value = new BigDecimal(m.group("num")).multiply(BigDecimal.valueOf(unit)).setScale(0, RoundingMode.DOWN);
        return value.min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
    }

    /** Short money text: 1500000 gives "1.5m", 1000 gives "1k", 999999 gives "1m" and 999 stays "999". */
    public static String formatAmount(long amount) {
        if (amount >= 999_995_000_000L) return formatDecimal(amount / 1_000_000_000_000.0) + "t";
        if (amount >= 999_995_000L) return formatDecimal(amount / 1_000_000_000.0) + "b";
        if (amount >= 999_995L) return formatDecimal(amount / 1_000_000.0) + "m";
        if (amount >= 1_000L) return formatDecimal(amount / 1_000.0) + "k";
        return Long.toString(amount);
    }

    /** A price, such as a bid: "$1.5k". Only "$", digits, "." and letters, so the cape's pixel font can draw it. */
    public static String formatPrice(long amount) {
        return "$" + formatAmount(amount);
    }

    /** A money total without its sign (the caller adds "+" or "-"): "$12.5k". */
    public static String formatCoins(long amount) {
        return "$" + formatAmount(amount);
    }

    /** Seconds as a countdown: 75 gives "1:15" and 9 gives "0:09". */
    public static String formatTime(long secs) {
        return (secs / 60L) + ":" + String.format(Locale.ROOT, "%02d", secs % 60L);
    }

    private static String formatDecimal(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        // "1.50" becomes "1.5" and "2.00" becomes "2".
        while (text.contains(".") && (text.endsWith("0") || text.endsWith("."))) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    // --- Chat lines ---

    /**
     * A raw chat line with colour codes removed, every run of whitespace made one space, and the
     * ends trimmed; "$", "+", "-" and a "(… tax)" suffix are kept. Null gives "".
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        return FORMAT_CODES.matcher(raw).replaceAll("").replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /** A raw chat line made ready for matchBid; the same cleaning as normalize. */
    public static String clean(String raw) {
        return normalize(raw);
    }

    /**
     * The matcher of the first incoming payment pattern found in a normalized line, with the
     * groups "amount" and "name", or null when the line is no payment to the player.
     */
    public static Matcher matchIncoming(String normalized) {
        if (normalized == null) return null;
        for (Pattern p : INCOMING_PATTERNS) {
            Matcher m = p.matcher(normalized);
            if (m.find()) return m;
        }
        return null;
    }

    /**
     * A bid in a cleaned line, with the groups "amount" and "name", or null. A bid is made by
     * paying the player ("Pay over = I keep"), so it is an incoming payment.
     */
    public static Matcher matchBid(String cleaned) {
        return matchIncoming(cleaned);
    }

    // --- The auction ---

    /**
     * The running auction, or the last one until SHOW_AFTER_END_MS after its end (it may be
     * cancelled); null when there is none.
     */
    public static Auction getActiveAuction() {
        Auction a = active;
        return a != null && System.currentTimeMillis() - a.endsAt() > SHOW_AFTER_END_MS ? null : a;
    }

    /**
     * Starts a new auction from the form: ClientSettings.formMinBid is the lowest bid taken (none
     * when blank) and ClientSettings.formTimer its length in seconds (at least 1). Any auction
     * before it is replaced.
     */
    public static synchronized Auction start() {
        long minBid = parseAmount(ClientSettings.formMinBid);
        long seconds = Math.max(1L, parseAmount(ClientSettings.formTimer));
        long now = System.currentTimeMillis();
        active = new Auction(now, now + seconds * 1000L, minBid);
        return active;
    }

    /** Calls off the running auction; it takes no more bids and the cape is no longer shown. */
    public static synchronized void cancel() {
        Auction a = active;
        if (a != null) a.cancelled = true;
    }

    /**
     * Feeds one raw chat line to the running auction: a bid at or above the minimum and higher
     * than the top bid becomes the top bid. Lines after the end or after a cancel are ignored.
     */
    public static synchronized void onChatLine(String raw) {
        Auction a = getActiveAuction();
        if (a == null || a.cancelled() || a.ended()) return;
        Matcher m = matchBid(clean(raw));
        if (m == null) return;
        long bid = parseAmount(m.group("amount").replace(" ", ""));
        if (bid < a.minBid || bid <= a.topBid) return;
        a.topBid = bid;
        a.topBidder = m.group("name");
    }

    /**
     * One auction: its times are fixed at the start, the top bid and the cancel flag change while
     * it runs.
     */
    public static final class Auction {
        private final long startedAt;
        // Epoch milliseconds at which the auction ends.
        private final long endsAt;
        private final long minBid;
        private volatile long topBid;
        // Null until the first bid is taken.
        private volatile String topBidder;
        private volatile boolean cancelled;

        Auction(long startedAt, long endsAt, long minBid) {
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.minBid = minBid;
        }

        public boolean cancelled() {
            return cancelled;
        }

        /** True once the time is over. */
        public boolean ended() {
            return System.currentTimeMillis() >= endsAt;
        }

        public boolean hasBid() {
            return topBidder != null;
        }

        /** Whole seconds left, rounded up; 0 once ended. */
        public long secondsLeft() {
            long left = endsAt - System.currentTimeMillis();
            return left <= 0 ? 0L : (left + 999L) / 1000L;
        }

        /** Share of the time left, from 1 at the start to 0 at the end. */
        public float progressLeft() {
            long left = endsAt - System.currentTimeMillis();
            return Math.max(0f, (float) left / (endsAt - startedAt));
        }

        public long topBid() {
            return topBid;
        }

        public String topBidder() {
            return topBidder;
        }

        public long endsAt() {
            return endsAt;
        }
    }
}
