package ru.pelveno.cardreaderlib.extract;

// Базовая реализация ничего не извлекает; наследники переопределяют нужные методы
public class FieldExtractor {
    protected String first = null;
    protected String second = null;
    protected String third = null;

    /**
     * Resets first to null and returns null. Subclasses store what they extract in the same field.
     */
    public String extractFirst(Object o)
    {
        first = null;
        return first;
    }

    public String extractSecond(Object o)
    {
        second = null;
        return second;
    }

}
