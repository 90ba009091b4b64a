/*
 * Models positions in a text as (main, part, offset) triples and ranges between two of them. Pos
 * orders positions lexicographically and packs one into a long, so a Range can be stored as two
 * longs and rebuilt with from64bit. Range builds its emptiness, union and toString on Pos
 * comparisons.
 */
package com.zensanex.android;

class Text8 {

    public static class Pos {
        /**
         * The constructor's casts narrow main and part to 16 bits, so an int of 70000 is stored as
         * 4464; each then fits one 16-bit field of the packed long.
         */
        final short main;
        final short part;
        final int offset;

        public Pos(int main, int part, int offset) {
            this.main = (short)main;
            this.part = (short)part;
            this.offset = offset;
        }
        public Pos() {
            this.main = 0;
            this.part = 0;
            this.offset = 0;
        }
        public Pos(Pos position) {
            this.main = position.main;
            this.part = position.part;
            this.offset = position.offset;
        }

        public static Pos from(int main, int part, int offset) {
            return new Pos(main, part, offset);
        }

        public static Pos from64bit(long bits) {
            return new Pos(
                    (short)(bits >>> 48),
                    (short)(bits >>> 32),
                    (int)bits);
        }

        /**
         * Layout is main in bits 63-48, part in 47-32 and offset in 31-0. The masks stop a
         * negative short or int from sign-extending over the higher fields. Example: {1.2.3} packs
         * to 0x0001000200000003, and from64bit casts each field back.
         */
        public long to64bit() {
            return
                    (0xFFFFL & main)   << 48
                    | (0xFFFFL & part) << 32
                    | (0xFFFFFFFFL & offset)  ;
        }

        @Override
        public String toString() {
            return "{" + main + "." + part + "." + offset + "}";
        }

        public boolean sameIndexAs(Pos p) {
            return (this.main == p.main && this.part == p.part);
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Pos)) { return false; }
            Pos that = (Pos)other;
            return (
                    this.main == that.main &&
                            this.part == that.part &&
                            this.offset == that.offset
            );
        }

        /**
         * Orders by main, then part, then offset. A null argument compares as equal, so
         * comesBefore(null) and goesAfter(null) are both false.
         */
        private int compare(Pos that) {
            if (that == null) return 0;
            if (this.main != that.main) return this.main<that.main ? -1 : 1;
            if (this.part != that.part) return this.part<that.part ? -1 : 1;
            if (this.offset != that.offset) return this.offset<that.offset ? -1 : 1;
            return 0;
        }

        public boolean comesBefore(Pos that) {
            return this.compare(that)<0;
        }

        public boolean goesAfter(Pos that) {
            return this.compare(that)>0;
        }

    }

    public static class Range {
        final Pos start;
        final Pos end;

        public Range(Pos start, Pos end) {
            this.start = start;
            this.end = end;
        }
        public Range() {
            this.start = new Pos();
            this.end   = new Pos();
        }

        public static Range from(Pos start, Pos end) {
            return new Range(start, end);
        }

        @Override
        public String toString() {
            // When end shares main and part with start, only its offset is printed: {1.2.3-9}
            // versus {1.2.3-1.4.0}.
            String result = "{" + start.main + "." + start.part + "." + start.offset
                    +"-";
            if (!this.end.sameIndexAs(this.start)) {
                result += this.end.main + "." + this.end.part + ".";
            }
            result += this.end.offset + "}";
            return result;
        }

        public long[] to64bit() {
            return new long[]{
                    this.start.to64bit(),
                    this.end.to64bit() };
        }

        public static Range from64bit(long start, long end) {
            return Range.from(Pos.from64bit(start), Pos.from64bit(end));
        }

        /**
         * A range whose start equals or follows its end counts as empty.
         */
        public boolean isEmpty() {
            return (!this.start.comesBefore(this.end));
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Range)) { return false; }
            Range that = (Range)other;
            return (this.start.equals(that.start)
                    &&
                    this.end.equals(that.end));
        }

        /**
         * Takes the earlier start and the later end, so two ranges with a gap between them give
         * one range that also covers the gap. On ties this range's endpoint is kept.
         */
        public Text8.Range union(Text8.Range that) {
            Text8.Pos lo = that.start.comesBefore(this.start) ? that.start : this.start;
            Text8.Pos hi = that.end.goesAfter(this.end) ? that.end : this.end;

            return new Text8.Range(new Text8.Pos(lo), new Text8.Pos(hi));
        }

        /**
         * The new position is not checked against the other end, so the result may be empty as
         * isEmpty defines it. Any other Which returns this range unchanged.
         */
        public Range withPos(UnivTextRangeView.Lollipop.Which which, Pos p) {
            switch (which) {
                case STARTING:
                    return new Range(p, this.end);
                case ENDING:
                    return new Range(this.start, p);
                default:
                    return this;
            }
        }

    }

}
