/*
 * Shows a filter field as a row of three tappable buttons with a coloured indicator under each,
 * and keeps the filter's chosen value in step with the highlighted button. The constructor
 * inflates the layout and then calls initView, which fills the buttons from the filter's
 * validValues map, with keys as captions and values as ids, and picks the starting button. Both
 * initView and the click listeners go through changeCurrentButton, which recolours all three
 * buttons and writes the choice into the filter. Only a click on a filter named "type" sends a
 * broadcast.
 */
package ru.melsatix.android.view.forms.ads.filter.ads;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.model.utils.AdsFilter;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.view.forms.BaseFormFieldView;

/**
 * Отображает поле с тремя переключаемыми кнопками.
 * <p/>
 * При клике по кнопке поля типа рассылается Broadcast с выбранным значением.
 */
public class ThreeButtonsView extends BaseFormFieldView {

    /**
     * Upper bound on how many validValues entries can be shown, and the divisor for each button's
     * width.
     */
    private static final int BUTTONS_COUNT = 3;
    /**
     * May be null; initView then leaves the inflated buttons empty and without listeners.
     */
    private final AdsFilter filter;

    public ThreeButtonsView(AdsFilter filter, int index) {
        super(index);
        this.filter = filter;
        // The tag is the filter's name, or "type" when no filter is given, taken from a fallback
        // AdsFilter built only for this.
        setTag((filter == null ? new AdsFilter("type", App.getContext().getString(R.string.alltype_url_value),
                App.getContext().getString(R.string.all_text), "three-button",
                App.getContext().getString(R.string.type_text)) : filter).name);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run before initView, which finds the children tagged "title0".."title2" and
        // "indicator0".."indicator2" inside this inflated layout.
        inflate(App.getContext(), R.layout.view_filter_three_buttons, this);
        initView();
    }

    /**
     * Помещает значения из this.filter.validValues в кнопки
     */
    void initView() {
        // Leaves the buttons untouched when there is no filter or when there are zero or more than
        // three values, so the tag lookups below never go past index 2.
        if (filter == null
                || filter.validValues == null
                || filter.validValues.isEmpty()
                || filter.validValues.size() > BUTTONS_COUNT) {
            return;
        }
        // Each button takes an equal third of the display width, for example 1080 px / 3 = 360 px.
        final int estimatedWidth = displayWidth / BUTTONS_COUNT;
        int i = 0;
        for (Map.Entry<String, String> entry : filter.validValues.entrySet()) {
            final int buttonIndex = i;
            //наполняем значения кнопок, задаем нужную ширину кнопок
            TextView textView = (TextView) findViewWithTag("title" + i);
            textView.setText(entry.getKey());
            textView.getLayoutParams().width = estimatedWidth;
            textView.setMinWidth(estimatedWidth);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCurrentButton(buttonIndex, true);
                }
            });
            //задаем ширину индикатора по ширине кнопки
            View indicator = findViewWithTag("indicator" + i);
            indicator.setMinimumWidth(estimatedWidth);
            indicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeCurrentButton(buttonIndex, true);
                }
            });
            //выбираем кнопку, если её значение выбрано, или если оно по-умолчанию, а выбранного нет
            if ((filter.defaultValueId.equals(entry.getValue()) && StringUtils.isEmpty(filter.getChosenValue()))
                    || entry.getValue().equals(filter.getChosenValue())) {
                // Passing false stores the value in the filter without sending a broadcast.
                changeCurrentButton(i, false);
            }
            ++i;
        }
    }

    /**
     * Подсвечивает нужную кнопку и выставляет фильтру полученное значение. При клике по полю
     * типа рассылает Broadcast с выбранным значением.
     *
     * @param strongButtonIndex - номер кнопки из [0, 1, 2], которая выделяется
     * @param isClick           - зачем вообще вызвали этот метод? при первичной инициализации - false,
     *                          при клике - true
     */
    private void changeCurrentButton(int strongButtonIndex, boolean isClick) {
        for (int i = 0; i < 3; ++i) {
            TextView textView = (TextView) findViewWithTag("title" + i);
            View indicator = findViewWithTag("indicator" + i);
            if (strongButtonIndex == i) {
                //выделяем выбранную кнопку
                String title = textView.getText().toString();
                // The button caption is both the chosen value name and the key used to look up the
                // value id in validValues.
                filter.chosenValueName = title;
                String chosenValue = filter.validValues.get(filter.chosenValueName);
                // The third argument is false only for the filter named "type".
                filter.setChosenValue(chosenValue, true, !"type".equals(filter.name));
                // The selected button is drawn in the default text colour when it holds the
                // default value, so a default choice does not look like an active filter.
                if (filter.defaultValueId.equals(filter.validValues.get(title))) {
                    textView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_default_text));
                    indicator.setBackgroundColor(App.getContext().getResources().getColor(R.color.filter_value_default_text));
                } else {
                    textView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_text));
                    indicator.setBackgroundColor(App.getContext().getResources().getColor(R.color.filter_value_text));
                }
            } else {
                textView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_default_text));
                indicator.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // The broadcast action is the filter name, with the chosen caption as "property" and its
        // id as "propertyValue".
        if (isClick && "type".equals(filter.name)) {
            App.getContext().sendBroadcast(new Intent(filter.name).putExtra("property", filter.chosenValueName).putExtra("propertyValue", filter.getChosenValue()));
        }
    }

    @Override
    public String toString() {
        return "ThreeButtonsView{" +
                "filter=" + filter +
                '}';
    }

}
