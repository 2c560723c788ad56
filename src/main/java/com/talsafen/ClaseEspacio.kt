package com.talsafen

import androidx.annotation.StringRes

/** Clase de espacio aéreo, con los textos de su título y su explicación. */
enum class ClaseEspacio(@StringRes val tituloId: Int, @StringRes val explicacionId: Int) {
    // Each entry pairs a title string resource with an explanation string resource, in that order.
    CTR(R.string.ea_ctr, R.string.ea_ctr_exp),
    TMA(R.string.ea_tma, R.string.ea_tma_exp),
    SUPERIOR(R.string.ea_superior, R.string.ea_superior_exp),
    OCEANICO(R.string.ea_oceanico, R.string.ea_oceanico_exp),
    FIR(R.string.ea_fir, R.string.ea_fir_exp),
    DESCONOCIDA(R.string.ea_desconocida, R.string.ea_desconocida_exp),
}
