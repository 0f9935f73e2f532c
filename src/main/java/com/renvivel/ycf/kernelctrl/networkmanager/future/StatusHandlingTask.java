package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseResponse;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

/**
 * A task which interprets the response status automatically.
 */
public abstract class StatusHandlingTask<Result extends BaseResponse> extends PostRequestTask<Result>
{
    @Override
    public void run()
    {
        try
        {
            // A non-null cached result completes the future without sending a request.
            final Result cache = loadCached();
            if (cache != null)
                resultFuture.set(cache);
            else
            {
                final Result result = parse(postRequest(buildParams()));
                // Any exception, including StatusErrorException from handleError, fails the future
                // in the catch below.
                switch (result.getStatus())
                {
                    case OK:
                        handleOk(result);
                        break;

                    case ERROR:
                        handleError(result);
                        break;

                    default:
                        // Statuses other than OK and ERROR are handled as errors unless
                        // handleOther is overridden.
                        handleOther(result);
                        break;
                }
            }
        }
        catch (Throwable e)
        {
            resultFuture.setException(e);
        }
    }

    /**
     * StatusHandlingTask interprets the response status automatically. And derived class can use this method to know the Result's status.
     * handleOk will handle with OK status and complete callback.
     *
     * @param result the result to derived class
     */
    protected void handleOk(final Result result)
    {
        // beforeComplete runs before the future completes; if it throws, the future fails instead.
        beforeComplete(result);
        resultFuture.set(result);
    }

    protected void handleOther(final Result result)
    {
        handleError(result);
    }

    /**
     * StatusHandlingTask interprets the response status automatically. And derived class can use this method to know the Result's status.
     * handleError will handle with ERROR status and complete callback.
     *
     * @param result the result to derived class
     */
    protected void handleError(final Result result)
    {
        // NOTE: all error results are converted to exceptions.
        // Override this to handle specific result codes.
        throw new NetworkManager.StatusErrorException(result.getBody());
    }

    /**
     * By default there is no cache, so every run sends a request.
     */
    protected Result loadCached()
    {
        return null;
    }

    @Nonnull
    @CheckReturnValue
    protected abstract Result parse(@Nonnull String string);

    /**
     * A hook for subclasses; the default does nothing.
     */
    protected void beforeComplete(@Nonnull Result result) {}

}
