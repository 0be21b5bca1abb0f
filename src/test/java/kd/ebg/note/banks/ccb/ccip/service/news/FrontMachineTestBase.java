package kd.ebg.note.banks.ccb.ccip.service.news;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import example.RunJob;
import frontmachine.FrontMachine;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the front machine and bank stand-in on a free loopback port for the tests of a class, and
 * reads the example's inputs.
 */
abstract class FrontMachineTestBase {
    static FrontMachine frontMachine;

    @BeforeAll
    static void startFrontMachine() throws IOException {
        frontMachine = new FrontMachine(0);
        System.setProperty("front.port", String.valueOf(frontMachine.port()));
    }

    @AfterAll
    static void stopFrontMachine() {
        frontMachine.stop();
    }

    /**
     * The example input of a job, whose records the test may replace.
     */
    static ObjectNode example(String job) throws IOException {
        return (ObjectNode) RunJob.MAPPER.readTree(new File("examples/" + job + ".json"));
    }

    static ObjectNode withRecords(ObjectNode input, String recordsJson) throws IOException {
        input.set("records", RunJob.MAPPER.readTree(recordsJson));
        return input;
    }

    /**
     * Sets the request context from an input, as the example does, and returns its records.
     */
    static <I> List<I> context(JsonNode input, Class<I> type) {
        RunJob.setContext(input);
        return RunJob.list(input.path("records"), type);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> run(String job, JsonNode input) throws ReflectiveOperationException {
        return (List<T>) RunJob.run(job, input);
    }
}
