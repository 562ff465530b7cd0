/*
 * Exposes a boolean flag that is true only when both a delegate Archaius property and a locally
 * emitted value are true. Delegate updates are pushed into one replaying sink, while values
 * written through the Sinks.Many methods go into a second one that starts at false. combineLatest
 * ANDs the two latest values into a de-duplicated Flux. get, subscribe and asFlux all read that
 * combined stream, and destroy releases the delegate subscription.
 */
package com.meltatia.cfg;

import com.netflix.archaius.api.Property;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

import reactor.core.Disposable;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public class SupersetFlag implements Sinks.Many<Boolean>, Property<Boolean>, DisposableBean {

  private static final Logger log = LoggerFactory.getLogger(SupersetFlag.class);
  /**
   * Both sinks replay their latest value, so every new subscriber of the combined stream gets a
   * pair at once and can compute a result.
   */
  private final Sinks.Many<Boolean> theirs, ours;
  private final Property<Boolean> delegate;
  private final Flux<Boolean> latest;
  private final Subscription subscription;

  public SupersetFlag(Property<Boolean> delegate) {
    theirs = Sinks.many().replay().latestOrDefault(delegate.get());
    // The local side starts false, so the flag reads false until true is emitted through this
    // sink.
    ours = Sinks.many().replay().latestOrDefault(false);
    this.delegate = Objects.requireNonNull(delegate);
    subscription = delegate.subscribe(new Consumer<Boolean>() {

      @Override
      public void accept(Boolean val) {
        StopWatch stopWatch = StopWatch.createStarted();
        // tryEmitNext is not retried here; its result only decides whether the value is logged at
        // trace level.
        Sinks.EmitResult result = theirs.tryEmitNext(val);
        stopWatch.stop();
        if (result.isSuccess()) {
          log.trace("accepted new value: {} in: {}", val, stopWatch);
        }
      }
    });
    latest = Flux
        .combineLatest(theirs.asFlux(), ours.asFlux(), new BiFunction<Boolean, Boolean, Boolean>() {

          @Override
          public Boolean apply(Boolean left, Boolean right) {
            return BooleanUtils.and(new boolean[] { left, right });
          }
        })
        .distinctUntilChanged();
  }

  @Override
  public void destroy() throws Exception {
    if (Objects.nonNull(subscription)) {
      subscription.unsubscribe();
    }
  }

  @Override
  public Boolean get() {
    // blockFirst returns the current combined value at once because both replaying sinks hold a
    // value, e.g. delegate true and local false gives false.
    return latest.blockFirst();
  }

  @Override
  public String getKey() {
    return delegate.getKey();
  }

  @Override
  public Subscription subscribe(Consumer<Boolean> consumer) {
    Disposable disposable = latest.subscribe(consumer);
    return new Subscription() {

      @Override
      public void unsubscribe() {
        disposable.dispose();
      }
    };
  }

  @Override
  public Object scanUnsafe(Scannable.Attr key) {
    return ours.scanUnsafe(key);
  }

  @Override
  public Sinks.EmitResult tryEmitNext(Boolean t) {
    return ours.tryEmitNext(t);
  }

  @Override
  public Sinks.EmitResult tryEmitComplete() {
    return ours.tryEmitComplete();
  }

  @Override
  public Sinks.EmitResult tryEmitError(Throwable error) {
    return ours.tryEmitError(error);
  }

  @Override
  public void emitNext(Boolean t, Sinks.EmitFailureHandler failureHandler) {
    ours.emitNext(t, failureHandler);
  }

  @Override
  public void emitComplete(Sinks.EmitFailureHandler failureHandler) {
    ours.emitComplete(failureHandler);
  }

  @Override
  public void emitError(Throwable error, Sinks.EmitFailureHandler failureHandler) {
    ours.emitError(error, failureHandler);
  }

  @Override
  public int currentSubscriberCount() {
    return ours.currentSubscriberCount();
  }

  @Override
  public Flux<Boolean> asFlux() {
    return latest;
  }
}
