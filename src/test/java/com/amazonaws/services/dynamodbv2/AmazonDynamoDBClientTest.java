package com.amazonaws.services.dynamodbv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.SdkHttpMetadata;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class AmazonDynamoDBClientTest {
    /**
     * The stub's static list, shared by every test in the JVM; the field holds the same list
     * object, so calls added by the woven code show up here.
     */
    private final List<HttpcContext> closed = TxHttpC.closedCalls();
    private TraceContext ctx;
    private AmazonDynamoDBClient client;

    @BeforeEach
    void openTransaction() {
        // Cleared because the list is static and would otherwise still hold calls closed by
        // earlier tests.
        closed.clear();
        // Takes and discards any step id an earlier test left on this thread, so each test starts
        // with none and stepId reads 0.
        TraceContext.getNextCallerStepId();
        ctx = new TraceContext();
        // Installs the transaction the woven code looks up; without it, nothing is recorded (see
        // outsideATransactionNothingIsRecorded).
        TraceContextManager.setLocalContext(ctx);
        client = client("http://localhost:8000");
    }

    @AfterEach
    void closeTransaction() {
        // The context is thread-local, so it must be removed or it would leak into the next test
        // run on this thread.
        TraceContextManager.setLocalContext(null);
    }

    private static AmazonDynamoDBClient client(String endpoint) {
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new ClientConfiguration()) {
        };
        client.setEndpoint(endpoint);
        return client;
    }

    /**
     * Attaches an HTTP response carrying only a status as the result's SDK metadata; the traced
     * call reads its status from there, and a result without it makes tracing fail (see
     * aFaultWhileTracingIsLoggedAndNeverReachesTheCaller).
     */
    private static <R extends AmazonWebServiceResult<?>> R withStatus(R result, int status) {
        HttpResponse response = new HttpResponse(null, null);
        response.setStatusCode(status);
        result.setSdkHttpMetadata(SdkHttpMetadata.from(response));
        return result;
    }

    private HttpcContext lastClosed() {
        // Throws IndexOutOfBoundsException when no call was closed, which fails the test.
        return closed.get(closed.size() - 1);
    }

    private void assertTraced(String url, AmazonWebServiceResult<?> result, Supplier<?> operation) {
        // The original body is bound per thread and stays bound until the next bind, so it serves
        // every later call in the test.
        OriginMethod.bind(() -> result);
        // assertSame, not assertEquals: the woven method must hand back the original's own object.
        assertSame(result, operation.get());
        // Only the newest closed call is checked; the total count is checked at the end of the
        // test.
        HttpcContext call = lastClosed();
        assertEquals("DynamoDB", call.spec.driver);
        assertEquals("localhost", call.spec.host);
        assertEquals(8000, call.spec.port);
        assertEquals(url, call.spec.url);
        assertEquals(200, call.status);
        assertNull(call.failure);
    }

    @Test
    void eachOperationReturnsTheOriginalsResultAndClosesOneCall() {
        // The url is path + "@" + operation, with "(table)" appended when a table name is set. For
        // example, an empty path, createTable and "T" give "/@createTable(T)"; the batch and
        // listTables requests here carry no table.
        assertTraced("/@createTable(T)", withStatus(new CreateTableResult(), 200),
                () -> client.executeCreateTable(new CreateTableRequest().withTableName("T")));
        assertTraced("/@batchGetItem", withStatus(new BatchGetItemResult(), 200),
                () -> client.executeBatchGetItem(new BatchGetItemRequest()));
        assertTraced("/@batchWriteItem", withStatus(new BatchWriteItemResult(), 200),
                () -> client.executeBatchWriteItem(new BatchWriteItemRequest()));
        assertTraced("/@deleteItem(T)", withStatus(new DeleteItemResult(), 200),
                () -> client.executeDeleteItem(new DeleteItemRequest().withTableName("T")));
        assertTraced("/@deleteTable(T)", withStatus(new DeleteTableResult(), 200),
                () -> client.executeDeleteTable(new DeleteTableRequest("T")));
        assertTraced("/@describeTable(T)", withStatus(new DescribeTableResult(), 200),
                () -> client.executeDescribeTable(new DescribeTableRequest("T")));
        assertTraced("/@getItem(T)", withStatus(new GetItemResult(), 200),
                () -> client.executeGetItem(new GetItemRequest().withTableName("T")));
        assertTraced("/@listTables", withStatus(new ListTablesResult(), 200),
                () -> client.executeListTables(new ListTablesRequest()));
        assertTraced("/@putItem(T)", withStatus(new PutItemResult(), 200),
                () -> client.executePutItem(new PutItemRequest().withTableName("T")));
        assertTraced("/@query(T)", withStatus(new QueryResult(), 200),
                () -> client.executeQuery(new QueryRequest("T")));
        assertTraced("/@scan(T)", withStatus(new ScanResult(), 200),
                () -> client.executeScan(new ScanRequest("T")));
        assertTraced("/@updateItem(T)", withStatus(new UpdateItemResult(), 200),
                () -> client.executeUpdateItem(new UpdateItemRequest().withTableName("T")));
        assertTraced("/@updateTable(T)", withStatus(new UpdateTableResult(), 200),
                () -> client.executeUpdateTable(new UpdateTableRequest().withTableName("T")));
        // Thirteen operations, each closing exactly one call, so a woven method that closed twice
        // or not at all shows up here.
        assertEquals(13, closed.size());
        // Each operation leaves the context's option cleared after closing its call.
        assertNull(ctx.option);
    }

    @Test
    void aFailingOriginalClosesTheCallWithStatusZeroAndIsRethrownUnchanged() {
        ResourceNotFoundException failure = new ResourceNotFoundException("no table T");
        // The original throws, so the woven code must close the call with status 0 and this
        // failure, then rethrow the same instance.
        OriginMethod.bind(() -> {
            throw failure;
        });
        assertSame(failure, assertThrows(ResourceNotFoundException.class,
                () -> client.executeGetItem(new GetItemRequest().withTableName("T"))));
        assertEquals(1, closed.size());
        assertEquals(0, lastClosed().status);
        assertSame(failure, lastClosed().failure);
    }

    @Test
    void outsideATransactionNothingIsRecorded() {
        // Without a transaction, the operation still returns the original's result, but the closed
        // list stays empty.
        TraceContextManager.setLocalContext(null);
        PutItemResult result = withStatus(new PutItemResult(), 200);
        OriginMethod.bind(() -> result);
        assertSame(result, client.executePutItem(new PutItemRequest().withTableName("T")));
        assertTrue(closed.isEmpty());
    }

    @Test
    void scanAsyncReturnsTheOriginalsFutureAndRecordsNoCall() {
        // The async client's scanAsync passes the original's Future straight through and opens no
        // call, even inside a transaction.
        AmazonDynamoDBAsyncClient asyncClient = new AmazonDynamoDBAsyncClient(new ClientConfiguration()) {
        };
        asyncClient.setEndpoint("http://localhost:8000");
        Future<ScanResult> future = CompletableFuture.completedFuture(new ScanResult());
        OriginMethod.bind(() -> future);
        assertSame(future, asyncClient.scanAsync(new ScanRequest("T"), null));
        assertTrue(closed.isEmpty());
    }

    @Test
    void theUrlAndPortComeFromTheEndpointAndTheTable() {
        // Status 201 shows the status is copied from the metadata rather than fixed at 200.
        OriginMethod.bind(() -> withStatus(new GetItemResult(), 201));
        client("https://dynamodb.us-east-1.amazonaws.com").executeGetItem(new GetItemRequest().withTableName("T"));
        // An https endpoint with no explicit port is expected to give port 0.
        assertEquals(0, lastClosed().spec.port);
        assertEquals("/@getItem(T)", lastClosed().spec.url);
        assertEquals(201, lastClosed().status);
        // The endpoint path "/ddb" becomes the url prefix: "/ddb@getItem(T)".
        client("http://h:8000/ddb").executeGetItem(new GetItemRequest().withTableName("T"));
        assertEquals("/ddb@getItem(T)", lastClosed().spec.url);
        // Uses the localhost client from setup; an empty table name drops the "(...)" suffix,
        // giving "/@getItem".
        client.executeGetItem(new GetItemRequest().withTableName(""));
        assertEquals("/@getItem", lastClosed().spec.url);
    }

    @Test
    void theStepIdIsSetOnlyWhenOneIsAvailable() {
        OriginMethod.bind(() -> withStatus(new GetItemResult(), 200));
        // The step id is taken by the next call opened on this thread.
        TraceContext.setNextCallerStepId(7L);
        client.executeGetItem(new GetItemRequest().withTableName("T"));
        assertEquals(7L, lastClosed().spec.stepId);
        // The first call consumed 7, so this one finds none and its stepId stays 0.
        client.executeGetItem(new GetItemRequest().withTableName("T"));
        assertEquals(0L, lastClosed().spec.stepId);
    }

    @Test
    void aStoredCallIsKeptAtStartAndClosedAndClearedAtEnd() {
        // A call already stored in ctx.option is expected to be used instead of opening a new one;
        // it is the one closed, with the status, and the option is cleared afterwards.
        HttpcContext stored = new HttpcContext(new HttpCallSpec());
        ctx.option = stored;
        OriginMethod.bind(() -> withStatus(new GetItemResult(), 200));
        client.executeGetItem(new GetItemRequest().withTableName("T"));
        assertEquals(1, closed.size());
        assertSame(stored, lastClosed());
        assertEquals(200, stored.status);
        assertNull(ctx.option);
    }

    @Test
    void aFaultWhileTracingIsLoggedAndNeverReachesTheCaller() {
        // A result with no SDK metadata makes reading the status throw NullPointerException inside
        // the tracing code.
        GetItemResult noMetadata = new GetItemResult();
        OriginMethod.bind(() -> noMetadata);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The stub Logger prints to System.err, so it is redirected to capture the line; the
        // finally restores it even when the assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            // The original's result must still come back despite the tracing fault.
            assertSame(noMetadata, client.executeGetItem(new GetItemRequest().withTableName("T")));
        } finally {
            System.setErr(stderr);
        }
        // The expected log line is "[dynamodb] " followed by the exception; the log text is passed
        // as the failure message.
        assertTrue(log.toString().startsWith("[dynamodb] java.lang.NullPointerException"), log.toString());
    }

    @Test
    void aNullRequestThrowsBeforeAnyCallIsOpened() {
        // A null request must fail before any call is stored in the option or closed.
        assertThrows(NullPointerException.class, () -> client.executeGetItem(null));
        assertNull(ctx.option);
        assertTrue(closed.isEmpty());
    }
}
