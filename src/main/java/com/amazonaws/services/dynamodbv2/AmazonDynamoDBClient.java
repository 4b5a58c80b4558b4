/*
 * Wraps each synchronous DynamoDB operation of an abstract client in an HTTP-call trace. Every
 * execute method reads the table name (if the operation has one) and calls traceDynamoDbStart to
 * open a record on the thread's trace context. It then takes its result from OriginMethod.call()
 * and, once inside the try, reaches traceDynamoDbEnd in a finally block with the result or the
 * thrown failure. The open record passes between the two helpers through ctx.option, so start and
 * end must pair up on the same context. Problems inside the helpers are logged and swallowed
 * rather than thrown.
 */
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.ResponseMetadata;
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
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;

import java.net.URI;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.OBJECT;

@Weaving
public abstract class AmazonDynamoDBClient extends AmazonWebServiceClient {
    public AmazonDynamoDBClient(ClientConfiguration clientConfiguration) {
        super(clientConfiguration);
    }

    final CreateTableResult executeCreateTable(CreateTableRequest createTableRequest) {

        // This value is overwritten on the next line by the context that traceDynamoDbStart
        // returns from its own lookup.
        TraceContext ctx = TraceContextManager.getLocalContext();
        // getTableName() runs before the try block, so a null request throws here and no record is
        // opened or closed.
        ctx = traceDynamoDbStart("createTable", createTableRequest.getTableName());
        // The failure is kept in a holder so the finally block can hand it to traceDynamoDbEnd; it
        // stays null when the call succeeds.
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            // If this call throws, res stays null and the record closes with status 0. A result of
            // the wrong type makes the cast on the next line throw ClassCastException, which is
            // caught, recorded as the failure and rethrown while res already holds the response,
            // so its real status is still reported.
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (CreateTableResult) res;
        } catch(Throwable t) {
            failure.value = t;
            // The caller sees the operation's own exception, and the finally block closes the
            // record before it propagates.
            throw t;
        } finally {
            // Runs on both paths. A null ctx makes this a no-op.
            traceDynamoDbEnd(ctx, res, failure.value);
        }

    }

    final BatchGetItemResult executeBatchGetItem(BatchGetItemRequest batchGetItemRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // No table name is passed, so the traced url ends at the operation, e.g. "/@batchGetItem"
        // for an endpoint whose path is empty.
        ctx = traceDynamoDbStart("batchGetItem", null);
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (BatchGetItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final BatchWriteItemResult executeBatchWriteItem(BatchWriteItemRequest batchWriteItemRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Traced like batchGetItem, as "/@batchWriteItem" with no table part.
        ctx = traceDynamoDbStart("batchWriteItem", null);
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (BatchWriteItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final DeleteItemResult executeDeleteItem(DeleteItemRequest deleteItemRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // An empty table name is treated like null and adds no parentheses to the url.
        ctx = traceDynamoDbStart("deleteItem", deleteItemRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (DeleteItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final DeleteTableResult executeDeleteTable(DeleteTableRequest deleteTableRequest ) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // With endpoint path "/" and table "Orders" this is traced as "/@deleteTable(Orders)".
        ctx = traceDynamoDbStart("deleteTable", deleteTableRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (DeleteTableResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }

    }

    final DescribeTableResult executeDescribeTable(DescribeTableRequest describeTableRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("describeTable", describeTableRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            // The cast narrows the generic AmazonWebServiceResult to this operation's own result
            // type.
            return (DescribeTableResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }

    }

    final GetItemResult executeGetItem(GetItemRequest getItemRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("getItem", getItemRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (GetItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final ListTablesResult executeListTables(ListTablesRequest listTablesRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Listing is not tied to one table, so the url is just the endpoint path plus
        // "@listTables".
        ctx = traceDynamoDbStart("listTables", null);
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (ListTablesResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final PutItemResult executePutItem(PutItemRequest putItemRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("putItem", putItemRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (PutItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final QueryResult executeQuery(QueryRequest queryRequest) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("query", queryRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (QueryResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            // Closing the record clears ctx.option, which lets the next traced operation on this
            // thread park its own record.
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final ScanResult executeScan( ScanRequest scanRequest ) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("scan", scanRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (ScanResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }


    final UpdateItemResult executeUpdateItem( UpdateItemRequest updateItemRequest ) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("updateItem", updateItemRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            return (UpdateItemResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }
    }

    final UpdateTableResult executeUpdateTable( UpdateTableRequest updateTableRequest ) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        ctx = traceDynamoDbStart("updateTable", updateTableRequest.getTableName());
        OBJECT<Throwable> failure = new OBJECT<Throwable>();
        AmazonWebServiceResult<ResponseMetadata> res = null;
        try {
            res = (AmazonWebServiceResult<ResponseMetadata> ) OriginMethod.call();
            // As in the other methods, any tracing trouble in the finally block is logged, so only
            // this cast or the call above can throw to the caller.
            return (UpdateTableResult) res;
        } catch(Throwable t) {
            failure.value = t;
            throw t;
        } finally {
            traceDynamoDbEnd(ctx, res, failure.value);
        }

    }

    /**
     * Returns the thread's context, or null when no trace is active, in which case no record is
     * opened and traceDynamoDbEnd does nothing. The endpoint, port, path and operation name are
     * packed into an HttpCallSpec tagged with driver "DynamoDB" and handed to
     * TxHttpC.startHttpCall.
     */
    private TraceContext traceDynamoDbStart(String typeMethod, String tableName) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        try {
            if (ctx != null) {
                OBJECT<Object> callHolder = new OBJECT<Object>();
                URI uri = this.endpoint;
                // URI.getPort() is -1 when the endpoint has no explicit port; that case is
                // reported as port 0.
                int port = uri.getPort()<0 ? 0 : uri.getPort();
                String path = uri.getPath();
                if (path==null || path.length()==0) {
                     path = "/";
                }
                StringBuilder pathNameBuilder = new StringBuilder();
                // For example, path "" becomes "/", and operation "query" on table "Users" gives
                // url "/@query(Users)"; with a null or empty table it is "/@query".
                pathNameBuilder.append(path).append("@").append(typeMethod);
                if (tableName != null && tableName.length() > 0 ) {
                    pathNameBuilder.append("(").append(tableName).append(")");
                }
                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "DynamoDB";
                spec.host = uri.getHost();
                spec.port = port;
                spec.url = pathNameBuilder.toString();
                // spec.stepId is set only when TraceContext.getNextCallerStepId() returns a value;
                // otherwise it keeps its default.
                Long stepId = TraceContext.getNextCallerStepId();
                if (stepId != null) {
                    spec.stepId = stepId;
                }
                callHolder.value = TxHttpC.startHttpCall(spec);
                // An occupied slot is left untouched, so the record already stored there remains
                // the one traceDynamoDbEnd closes and this new one is not kept in ctx.
                if (ctx.option == null)
                    ctx.option = callHolder.value;
            }
        } catch (Throwable t) {
            // Logged under the "dynamodb" tag and swallowed; ctx is still returned so the caller's
            // finally block runs as usual.
            Logger.println("dynamodb", t);
        }
        return ctx;
    }

    /**
     * Ends the record parked in ctx.option with the response status and the failure, if any, and
     * frees the slot. Both a null ctx and an empty slot leave nothing to close.
     */
    private void traceDynamoDbEnd(TraceContext ctx, AmazonWebServiceResult awsResult, Throwable failure) {
        if (ctx != null) {
            try {
                int statusCode = 0;
                if (awsResult != null) {
                    // The status comes from the response's SDK HTTP metadata; with no result, as
                    // when the operation threw, it stays 0.
                    statusCode = awsResult.getSdkHttpMetadata().getHttpStatusCode();
                }
                if (ctx.option != null) {
                    HttpcContext httpCtx = (HttpcContext) ctx.option;
                    TxHttpC.endHttpCall(httpCtx, statusCode, null, failure);
                    // Clearing the slot lets the next traceDynamoDbStart on this context store a
                    // fresh record instead of keeping the old one.
                    ctx.option = null;
                }
            } catch(Throwable t) {
                // Any error while closing is logged and swallowed so the operation's own result or
                // exception reaches the caller unchanged.
                Logger.println("dynamodb", t);
            }
        }
    }
}
