package com.example.defects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {
    @Test
    void enablesWithDefaultConfigAndAnswersTheAlias() throws Exception {
        assertTrue(printed("[Defects] Defects enabled."));
        assertTrue(config().contains("max-damage: -1.0") && config().contains("duration-seconds: 8") && config().contains("allowed-items: []"));

        run("join alice", "chat alice /defects");
        String rolled = server.getOutput().get(2).replace("[alice] You rolled ", "").replace(".", "");
        assertEquals("[alice] alice's ability: " + rolled, lastLine());
        assertTrue(config().contains(player("alice").getUniqueId() + ": " + rolled.toLowerCase()));
    }
}
