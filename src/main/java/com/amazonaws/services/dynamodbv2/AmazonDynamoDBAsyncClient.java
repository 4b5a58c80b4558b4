/*
 * Defines an abstract async DynamoDB client that extends the synchronous client and carries the
 * same private pair of tracing helpers. traceDynamoDbStart opens an HTTP-call record on the
 * current thread's trace context and parks it in ctx.option. traceDynamoDbEnd closes that record
 * with the response status and any failure, then empties the slot, so the two must pair up on the
 * same context. scanAsync returns the value of OriginMethod.call() cast to a Future and calls
 * neither helper.
 */
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.net.URI;
import java.util.concurrent.Future;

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
public abstract  class AmazonDynamoDBAsyncClient extends AmazonDynamoDBClient {
    public AmazonDynamoDBAsyncClient(ClientConfiguration clientConfig) {
        super(clientConfig);
    }

    public Future<ScanResult> scanAsync(ScanRequest scanRequest, final AsyncHandler<ScanRequest, ScanResult> asyncHandler) {
        return (Future<ScanResult>) OriginMethod.call();
    }

    /**
     * Returns the thread's trace context whether or not a record was opened; null means no trace
     * is active and nothing is recorded. Any exception while building the record is logged under
     * the "dynamodb" tag and swallowed, so the request itself goes on undisturbed.
     */
    private TraceContext traceDynamoDbStart(String typeMethod, String tableName) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        try {
            if (ctx != null) {
                OBJECT<Object> callHolder = new OBJECT<Object>();
                URI uri = this.endpoint;
                // URI.getPort() gives -1 when the endpoint names no port, which is reported as 0.
                int port = uri.getPort()<0 ? 0 : uri.getPort();
                String path = uri.getPath();
                if (path==null || path.length()==0) {
                    path = "/";
                }
                StringBuilder pathNameBuilder = new StringBuilder();
                pathNameBuilder.append(path).append("@").append(typeMethod);
                if (tableName != null && tableName.length() > 0) {
                    pathNameBuilder.append("(").append(tableName).append(")");
                }
                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "DynamoDB";
                spec.host = uri.getHost();
                spec.port = port;
                spec.url = pathNameBuilder.toString();
                Long stepId = TraceContext.getNextCallerStepId();
                if (stepId != null) {
                    spec.stepId = stepId;
                }
                callHolder.value = TxHttpC.startHttpCall(spec);
                // An occupied slot is left alone, so a record already parked there stays the one
                // traceDynamoDbEnd will close.
                if (ctx.option == null)
                    ctx.option = callHolder.value;
            }
        } catch (Throwable t) {
            Logger.println("dynamodb", t);
        }
        return ctx;
    }

    /**
     * A null awsResult, as when the request failed, reports status 0.
     */
    private void traceDynamoDbEnd(TraceContext ctx, AmazonWebServiceResult awsResult, Throwable failure) {
        if (ctx != null) {
            try {
                int statusCode = 0;
                if (awsResult != null) {
                    statusCode = awsResult.getSdkHttpMetadata().getHttpStatusCode();
                }
                if (ctx.option != null) {
                    HttpcContext httpCtx = (HttpcContext) ctx.option;
                    TxHttpC.endHttpCall(httpCtx, statusCode, null, failure);
                    ctx.option = null;
                }
            } catch (Throwable t) {
                Logger.println("dynamodb", t);
            }
        }
    }
}
