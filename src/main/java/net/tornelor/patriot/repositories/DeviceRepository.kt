package net.tornelor.patriot.repositories

import net.tornelor.patriot.data.Device
import rx.Observable

class DeviceRepository(private val mainReadRepository: DeviceReadRepository,
                       private val fallbackReadRepository: DeviceReadRepository,
                       private val writeRepository: DeviceWriteRepository)
{

    // Reads from the main repository and caches the result; on failure falls back,
    // reporting the original error if the fallback fails too
    fun findAll(): Observable<List<Device>> {
        // Nothing runs until subscription, and each subscriber triggers a fresh read. Fallback
        // results are not saved.
        return Observable.just(mainReadRepository)
                .map { it.findAll() }
                .doOnNext {
                    // Save failures are swallowed so the main result still reaches subscribers.
                    try {
                        writeRepository.save(it)
                    } catch (e: Throwable) {}
                }
                .onErrorResumeNext { error ->
                    Observable.fromCallable { fallbackReadRepository.findAll() }
                        .onErrorResumeNext { Observable.error(error) }
                }
    }

}
