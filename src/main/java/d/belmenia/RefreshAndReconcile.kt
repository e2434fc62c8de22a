package d.belmenia

/**
 * Обновить каталог и сразу же догнать невыданные покупки.
 */
internal suspend fun refreshAndReconcile(repository: BillingRepository) {
    // This runs first, so reconcile works against the fresh catalogue. If it throws, reconcile
    // does not run.
    repository.refresh_products()
    repository.reconcile()
}
