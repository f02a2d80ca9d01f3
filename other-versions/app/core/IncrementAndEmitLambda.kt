/*
 * Each call bumps the version counter in the source's current state, stores the new value in the
 * shared Ref, emits the key and, when notify is set, reports a ValueEvent carrying that same
 * value.
 */
package app.core

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class IncrementAndEmitLambda(
	private val counter: Ref.IntRef,
	private val source: CounterSource,
	private val key: Any?,
	private val notify: Boolean,
) {
	suspend operator fun invoke(collector: FlowCollector<Any?>) {
		val state = source.currentState()
		counter.element = (state.holder.versionCounter as AtomicInteger).incrementAndGet()
		collector.emit(key)
		if (notify) {
			source.listener.onEvent(ValueEvent(key.hashCode(), counter.element, key))
		}
	}
}
