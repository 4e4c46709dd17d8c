// Stand-in for the Huawei HMS SDK: the outcome of a finished sign-in, successful when it has a result.
package com.huawei.hmf.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }
}
