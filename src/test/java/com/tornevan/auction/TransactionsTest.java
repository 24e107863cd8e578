/*
 * Tests the transaction log that the client saves as config/tornevan-transactions.json, and the
 * session profit shown on the profit card. The tests check which chat lines become entries, how
 * amount and tax are signed and combined, and how a session reset affects the profit but not the
 * log.
 */
package com.tornevan.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornevan.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionsTest {
    @TempDir Path dir;

    /** The saved log, newest first. */
    private JsonArray log() throws Exception {
        // The log is read fresh from disk on each call, so assertions see what the client has
        // saved so far.
        return JsonParser.parseString(Files.readString(dir.resolve("config/tornevan-transactions.json"))).getAsJsonArray();
    }

    /**
     * Renders an entry as "player +amount tax N", using + for received and - for paid, to compare
     * with the expected strings.
     */
    private static String entry(JsonObject o) {
        return o.get("player").getAsString() + " " + (o.get("received").getAsBoolean() ? "+" : "-")
                + o.get("amount").getAsLong() + " tax " + o.get("tax").getAsLong();
    }

    @Test
    void chatPaymentsBecomeTheSessionProfitOnTheCardUntilReset() throws Exception {
        Game.start(dir, "profitHud=true\n");
        Game.licensed();
        // The first frame of the card starts the session.
        // Server text is coloured, as real servers send it.
        Game.run("join", "frame",
                "chat &aAlex &7paid you &a$20k (+1.5k$ tax)",
                "chat You paid Steve $10,000 (500$ tax)",
                "chat You paid garbage");
        // "You paid garbage" carries no amount, so only the two payments are logged.
        assertEquals(2, log().size());
        String out = Game.run("frame");
        // Profit is money received minus money paid, with tax counted in. Here 20k minus 1.5k
        // gives 18.5k received, and 10k plus 500 gives 10.5k paid, so the profit is 8k.
        assertTrue(out.contains("SESSION PROFIT | +$8k"), out);

        Game.run("key press key.tornevan.open");
        // The reset zeroes the card's profit but leaves both saved entries in the log.
        Game.click("Reset session");
        Game.run("keycode escape");
        out = Game.run("frame");
        assertTrue(out.contains("SESSION PROFIT | +$0"), out);
        assertEquals(2, log().size());
    }

    @Test
    void paymentPurchaseSaleAndTaxLinesAreRead() throws Exception {
        Game.start(dir);
        Game.run("join",
                "chat You paid Steve $10,000 (500$ tax)",
                "chat Alex paid you $20k (+1.665k$ tax)",
                "chat You sent $5,000 dollars to Bob",
                "chat You bought 5x Cobblestone for $20",
                "chat You have just spent $150 on factions",
                "chat $20 was withdrawn from your Balance",
                "chat +$10k",
                "chat +$10k",
                "chat -$2,500",
                "chat +$10k (500$ tax)",
                "chat Steve: $5 for a diamond?");
        // The log is newest first, so the expected list runs against chat order. Tax is taken off
        // a receipt (20,000 - 1,665 = 18,335) and added to a payment (10,000 + 500 = 10,500). Bare
        // +$ and -$ lines become Sale and Purchase, and the bought item, the "spent on" target or
        // "Balance" stands as the player. The two identical +$10k lines give one entry, and a
        // player's chat message gives none.
        JsonArray log = log();
        String[] expected = {"Sale +9500 tax 500", "Purchase -2500 tax 0", "Sale +10000 tax 0", "Balance -20 tax 0", "factions -150 tax 0",
                "Cobblestone -20 tax 0", "Bob -5000 tax 0", "Alex +18335 tax 1665", "Steve -10500 tax 500"};
        assertEquals(expected.length, log.size(), log.toString());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], entry(log.get(i).getAsJsonObject()));
    }
}
