/*
 * Looks up currency values through the DAO: all of them, one by currency code, or the active ones
 * sorted by ascending rank with the nested comparator.
 */
package com.galvedex.service.impl;

import com.galvedex.model.CurrencyValue;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.service.CurrencyValueService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("currencyValueService")
public class CurrencyValueServiceImpl implements CurrencyValueService {

    @Autowired
    private CurrencyValueDAO currencyValueDAO;

    /* Orders currencies by ascending rank */
    class CurrencyValueSort implements Comparator<CurrencyValue> {
        @Override
        public int compare(final CurrencyValue currVal1, final CurrencyValue currVal2) {
            // Returns -1, 0 or 1 by rank, so ranks 3, 1 and 2 sort to 1, 2, 3.
            if (currVal1.getRank() == currVal2.getRank())
                return 0;
            else if (currVal1.getRank() < currVal2.getRank())
                return -1;
            else
                return 1;
        }
    }

    @SuppressWarnings("unchecked")
    @Transactional
    public List<CurrencyValue> getCurrencyValues() {
        return currencyValueDAO.findAll(null, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public CurrencyValue locateBYCurrencyCode(final String currencyCode) {
        return currencyValueDAO.findByCurrencyCode(currencyCode);

    }

    @Override
    @Transactional
    public List<CurrencyValue> listActiveCurrencies() {
        List<CurrencyValue> currencyValues = currencyValueDAO.findAllActiveCurrencies();
        // A null or empty result is returned as it is; otherwise Collections.sort reorders the
        // DAO's list in place, and because the sort is stable, equal ranks keep their DAO order.
        if (currencyValues != null && currencyValues.size() > 0)
            Collections.sort(currencyValues, new CurrencyValueSort());

        return currencyValues;

    }
}
