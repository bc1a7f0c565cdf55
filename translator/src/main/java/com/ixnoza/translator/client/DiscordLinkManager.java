/*
 * Sends a link code, with the current player's uuid and name, as a JSON POST to
 * config.linkServerUrl and turns the reply into a VerifyResult. Exceptions go through failed,
 * whether they are thrown while building the request or raised in the async chain, so errors come
 * back as a result with success false. A successful reply stores the Discord name that isLinked
 * reads, and nothing here resets it.
 */
package com.ixnoza.translator.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnoza.translator.IxnozaTranslatorClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_310;

/**
 * Links the player's Minecraft account to Discord: sends the code from /link
 * to the link server and keeps the linked Discord name on success.
 */
public class DiscordLinkManager {
    /**
     * Used both as the connect timeout and as each request's timeout, so an unreachable server
     * fails within about 10 s.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final DiscordLinkManager INSTANCE = new DiscordLinkManager();

    private final HttpClient httpClient;
    private final Gson gson;
    /**
     * Written by readResponse on the HTTP client's thread and read from the game thread, hence
     * volatile; null means not linked.
     */
    private volatile String linkedDiscordUsername = null;

    public record VerifyResult(boolean success, String message) {}

    private DiscordLinkManager() {
        this.httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        this.gson = new Gson();
    }

    public static DiscordLinkManager getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<VerifyResult> verifyCode(String code) {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null) {
                return CompletableFuture.completedFuture(new VerifyResult(false, "No player in the world"));
            }

            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("uuid", client.field_1724.method_5667().toString());
            body.addProperty("username", client.field_1724.method_5477().getString());

            // Read on every call, so a changed linkServerUrl applies to the next request; a
            // malformed URL throws here and ends in the catch below.
            String url = IxnozaTranslatorClient.getInstance().getConfigManager().getConfig().linkServerUrl;
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
                    .build();

            // The HTTP status is not read and the outcome comes only from the body. A body that is
            // not a JSON object makes readResponse throw into exceptionally.
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(response -> readResponse(response.body()))
                    .exceptionally(this::failed);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(failed(e));
        }
    }

    private VerifyResult readResponse(String responseBody) {
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        boolean success = json.has("success") && json.get("success").getAsBoolean();
        String message = getString(json, "message");

        if (success) {
            String discordUsername = getString(json, "discordUsername");
            // A success without discordUsername stores an empty string, so isLinked still turns
            // true.
            linkedDiscordUsername = discordUsername != null ? discordUsername : "";
            IxnozaTranslatorClient.LOGGER.info("Discord linked: {}", linkedDiscordUsername);
        } else {
            IxnozaTranslatorClient.LOGGER.info("Discord link refused: {}", message);
        }
        return new VerifyResult(success, message);
    }

    private VerifyResult failed(Throwable e) {
        // Errors from the async chain arrive wrapped in CompletionException, and unwrapping
        // reports the real cause. A ConnectException with no message is reported as
        // "ConnectException".
        Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        IxnozaTranslatorClient.LOGGER.warn("Discord link request failed: {}", message);
        return new VerifyResult(false, message);
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // A missing key and a JSON null both give null; a number comes back as its text.
        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    public String getLinkedDiscordUsername() {
        return linkedDiscordUsername;
    }

    public boolean isLinked() {
        return linkedDiscordUsername != null;
    }
}
