// Stand-in for brigadier's CommandDispatcher: registered literal trees, and the run of a typed
// command through them (words split on spaces, the deepest matching node's command runs).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();
    private final Map<String, java.util.function.BiFunction<S, String, Integer>> withArgument = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.merge(command.getLiteral(), command, (old, add) -> {
            // A child with the same literal replaces the old one whole here, while brigadier
            // merges the two nodes' children recursively.
            add.getChildren().forEach((k, v) -> old.getChildren().put(k, v));
            if (add.getCommand() != null) old.executes(add.getCommand());
            return old;
        });
        return command;
    }

    /** A literal followed by free text, handed over whole (the stand-in's form of a string argument). */
    public void registerWithArgument(LiteralArgumentBuilder<S> command, java.util.function.BiFunction<S, String, Integer> run) {
        register(command);
        withArgument.put(command.getLiteral(), run);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Only literal words are matched here, unlike brigadier's typed argument nodes.
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        if (node == null || !node.getRequirement().test(source)) throw new CommandSyntaxException("Unknown command: " + words[0]);
        var run = withArgument.get(words[0]);
        if (run != null) {
            if (words.length < 2) throw new CommandSyntaxException("Expected an argument: " + input);
            return run.apply(source, input.trim().substring(words[0].length()).trim());
        }
        for (int i = 1; i < words.length; i++) {
            LiteralArgumentBuilder<S> next = node.getChildren().get(words[i]);
            if (next == null || !next.getRequirement().test(source)) throw new CommandSyntaxException("Unknown argument: " + words[i]);
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
