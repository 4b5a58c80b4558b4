// Example for the tracing agent's stand-in: does the agent's part, so that the woven classes run.
package com.amazonaws.services.dynamodbv2;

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
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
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
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Arguments: the endpoint URI and a table name (empty or left out: the urls carry no table). Runs every woven operation inside a
 * transaction, with original bodies that answer HTTP 200, and prints the calls that were closed.
 */
public class AgentExample {
    public static void main(String[] args) {
        String endpoint = args[0];
        final String table = args.length > 1 ? args[1] : "";
        TraceContextManager.setLocalContext(new TraceContext());
        final AmazonDynamoDBClient client = new AmazonDynamoDBClient(new ClientConfiguration()) {
        };
        client.setEndpoint(endpoint);
        final AmazonDynamoDBAsyncClient asyncClient = new AmazonDynamoDBAsyncClient(new ClientConfiguration()) {
        };
        asyncClient.setEndpoint(endpoint);

        run(new CreateTableResult(), () -> client.executeCreateTable(new CreateTableRequest().withTableName(table)));
        run(new BatchGetItemResult(), () -> client.executeBatchGetItem(
                new BatchGetItemRequest(Collections.singletonMap(table, new KeysAndAttributes()))));
        run(new BatchWriteItemResult(), () -> client.executeBatchWriteItem(
                new BatchWriteItemRequest(Collections.singletonMap(table, Collections.<WriteRequest>emptyList()))));
        run(new DeleteItemResult(), () -> client.executeDeleteItem(new DeleteItemRequest().withTableName(table)));
        run(new DeleteTableResult(), () -> client.executeDeleteTable(new DeleteTableRequest(table)));
        run(new DescribeTableResult(), () -> client.executeDescribeTable(new DescribeTableRequest(table)));
        run(new GetItemResult(), () -> client.executeGetItem(new GetItemRequest().withTableName(table)));
        run(new ListTablesResult(), () -> client.executeListTables(new ListTablesRequest()));
        TraceContext.setNextCallerStepId(42L);
        run(new PutItemResult(), () -> client.executePutItem(new PutItemRequest().withTableName(table)));
        run(new QueryResult(), () -> client.executeQuery(new QueryRequest(table)));
        run(new ScanResult(), () -> client.executeScan(new ScanRequest(table)));
        run(new UpdateItemResult(), () -> client.executeUpdateItem(new UpdateItemRequest().withTableName(table)));
        run(new UpdateTableResult(), () -> client.executeUpdateTable(new UpdateTableRequest().withTableName(table)));

        OriginMethod.bind(() -> {
            throw new ResourceNotFoundException("Requested resource not found: " + table);
        });
        try {
            client.executeGetItem(new GetItemRequest().withTableName(table));
        } catch (ResourceNotFoundException e) {
            System.out.println("rethrown to the caller: " + e);
        }

        run(new ScanResult(), () -> asyncClient.executeScan(new ScanRequest(table)));
        final Future<ScanResult> future = CompletableFuture.completedFuture(new ScanResult());
        OriginMethod.bind(() -> future);
        System.out.println("scanAsync returned the original's Future: "
                + (asyncClient.scanAsync(new ScanRequest(table), null) == future));

        TraceContextManager.setLocalContext(null);
        final DescribeTableResult untraced = new DescribeTableResult();
        OriginMethod.bind(() -> untraced);
        System.out.println("outside the transaction the original's result came back: "
                + (client.executeDescribeTable(new DescribeTableRequest(table)) == untraced));

        for (HttpcContext call : TxHttpC.closedCalls()) {
            System.out.println(call.spec.driver + " " + call.spec.host + ":" + call.spec.port + " " + call.spec.url
                    + " step=" + call.spec.stepId + " status=" + call.status + " failure=" + call.failure);
        }
    }

    /** Binds an original body that returns the result with HTTP status 200, then runs the operation. */
    private static void run(final AmazonWebServiceResult<?> result, Runnable operation) {
        HttpResponse response = new HttpResponse(null, null);
        response.setStatusCode(200);
        result.setSdkHttpMetadata(SdkHttpMetadata.from(response));
        OriginMethod.bind(() -> result);
        operation.run();
    }
}
