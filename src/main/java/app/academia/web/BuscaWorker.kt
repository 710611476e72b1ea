/*
 * Runs Notificacoes.buscar as one named periodic job every 15 minutes while the network is
 * connected. agendar and cancelar use the same unique name, so they act on the same job.
 */
package app.academia.web

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Busca notificações novas a cada 15 min, com rede conectada, mesmo com o
 * app fechado.
 */
class BuscaWorker(ctx: Context, parametros: WorkerParameters) :
    Worker(ctx, parametros) {

    override fun doWork(): Result {
        // A false result asks WorkManager to retry with backoff instead of waiting for the next
        // period.
        return if (Notificacoes.buscar(applicationContext)) Result.success()
        else Result.retry()
    }

    companion object {
        private const val NOME = "buscar-notificacoes"

        fun agendar(ctx: Context) {
            val pedido = PeriodicWorkRequest.Builder(BuscaWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves a job that is already scheduled untouched, so calling agendar again does
            // not reset its timing.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NOME, ExistingPeriodicWorkPolicy.KEEP, pedido,
            )
        }

        fun cancelar(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NOME)
        }
    }
}
