/*
 * Intercepts outgoing commands so that a pay command whose amount reaches a configured limit opens
 * a confirmation screen instead of being sent. When the player confirms, the command is resent
 * through sendCommandUnchecked, which sets a one-shot flag so that interceptCommand lets that
 * single send through. formatAmount turns amounts into short k, m or b text.
 */
package com.tornevan.hud;

import com.tornevan.auction.Auctions;

import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class PayCommandGuard {
	private static boolean skipNextCheck;

	private PayCommandGuard() {
	}

	/**
	 * Checks an outgoing command and opens the confirm screen for large {@code /pay} amounts.
	 *
	 * @return {@code true} to let the command continue, {@code false} after opening the confirm
	 *         screen.
	 */
	public static boolean interceptCommand(String command) {
		// The flag is used up by whichever command is checked next. It therefore relies on the
		// send in sendCommandUnchecked reaching this check before any other command does.
		if (skipNextCheck) {
			skipNextCheck = false;
			return true;
		}
		if (!ClientSettings.payGuard || command == null) {
			return true;
		}
		String trimmed = command.trim();
		String lower = trimmed.toLowerCase(Locale.ROOT);
		if (lower.startsWith("/")) {
			trimmed = trimmed.substring(1);
			lower = lower.substring(1);
		}
		if (!lower.startsWith("pay ")) {
			return true;
		}
		// The split uses the trimmed original rather than the lowercased copy, so the recipient
		// keeps its case; "pay Bob 5k" gives the parts pay, Bob and 5k.
		String[] parts = trimmed.split("\\s+");
		if (parts.length < 3) {
			return true; // malformed; let the server report the error
		}
		// The last token is taken as the amount, so any words between the recipient and the amount
		// are ignored.
		long amount = Auctions.parseAmount(parts[parts.length - 1]);
		// The limit is clamped to at least 1, so a setting that parses as zero or a negative
		// number still guards every positive amount.
		long limit = Math.max(1L, Auctions.parseAmount(ClientSettings.payGuardAmount));
		// With a limit of 10000, an amount of 9999 is sent straight away and 10000 is held for
		// confirmation; amounts of zero or less always pass.
		if (amount <= 0 || amount < limit) {
			return true;
		}
		String recipient = parts[1];
		String commandWithoutSlash = trimmed;
		Minecraft minecraft = Minecraft.getInstance();
		// The screen is opened on the client thread through execute. It receives the current
		// screen as its parent and the command without its leading slash.
		minecraft.execute(() -> minecraft.gui.setScreen(
			new PaymentConfirmScreen(minecraft.gui.screen(), commandWithoutSlash, recipient, amount)));
		return false;
	}

	/** Sends a command the player already confirmed, without re-checking it. */
	public static void sendCommandUnchecked(String command) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.getConnection() == null) {
			return;
		}
		// The flag is set before sending so that the check run by sendCommand sees it. If the send
		// throws, the catch clears it so that a later command is not waved through.
		skipNextCheck = true;
		try {
			minecraft.getConnection().sendCommand(command);
		} catch (Throwable ignored) {
			skipNextCheck = false;
		}
	}

	public static String formatAmount(long amount) {
		// For example, 1500000 becomes "1.5m", 1000 becomes "1k" and 999 stays "999". An amount
		// that rounds to 1000 of a unit takes the next unit: 999999 becomes "1m", not "1000k".
		if (amount >= 999_995_000L) {
			return formatDecimal(amount / 1_000_000_000.0) + "b";
		}
		if (amount >= 999_995L) {
			return formatDecimal(amount / 1_000_000.0) + "m";
		}
		if (amount >= 1_000L) {
			return formatDecimal(amount / 1_000.0) + "k";
		}
		return Long.toString(amount);
	}

	private static String formatDecimal(double value) {
		String text = String.format(Locale.ROOT, "%.2f", value);
		// Trailing zeros and then a dangling point are removed, so "1.50" becomes "1.5" and "2.00"
		// becomes "2".
		while (text.contains(".") && (text.endsWith("0") || text.endsWith("."))) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
}
